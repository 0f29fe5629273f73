/*
 * Builds the date and time patterns the app formats with. The user's "pref_24_hour" setting picks
 * the time-of-day style, and the date-only pattern is always the same.
 */
package com.pa.calllog.tracker.dateformat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.model.DateFormatSettings;

public class DateFormatFactory {
    public DateFormatSettings create() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CHMApp.getInstance());
        // A missing preference reads as false, so the 12-hour pattern with an AM/PM marker is the
        // default.
        boolean use24Hour = sp.getBoolean("pref_24_hour", false);

        DateFormatSettings dateFormatSettings = new DateFormatSettings();
        if (use24Hour) {
            dateFormatSettings.setDateTimePattern("MMM dd HH:mm");
        } else {
            dateFormatSettings.setDateTimePattern("MMM dd hh:mm a");
        }
        dateFormatSettings.setDatePattern("MMM dd, yyyy");
        return dateFormatSettings;
    }
}
