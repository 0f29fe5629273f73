package com.pa.calllog.tracker.model;

/**
 * Date and time patterns of the lists. The date-time pattern is the rows' time pattern.
 */
public class DateFormatSettings {
    private String dateTimePattern;
    private String datePattern;

    public String getTimePattern() {
        return dateTimePattern;
    }

    public void setDateTimePattern(String dateTimePattern) {
        this.dateTimePattern = dateTimePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }
}
