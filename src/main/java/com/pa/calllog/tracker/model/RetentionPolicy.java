/*
 * A new policy keeps calls forever, with unit DAYS and count 0. The count means days or logs
 * according to retentionUnit alone. Nothing here ties the count to the delete mode.
 */
package com.pa.calllog.tracker.model;

/**
 * How long calls are kept: forever, or the last period days or logs. Period, retention limit and
 * amount are one value.
 */
public class RetentionPolicy {

    public enum DeleteMode {
        KEEP_FOREVER, DELETE_OLD
    }

    public enum RetentionUnit {
        DAYS, LOGS
    }

    private DeleteMode deleteMode = DeleteMode.KEEP_FOREVER;
    private RetentionUnit retentionUnit = RetentionUnit.DAYS;
    /**
     * No range check is made: zero or negative values are stored as given.
     */
    private int period;

    public DeleteMode getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(DeleteMode deleteMode) {
        this.deleteMode = deleteMode;
    }

    public RetentionUnit getRetentionUnit() {
        return retentionUnit;
    }

    public void setRetentionUnit(RetentionUnit retentionUnit) {
        this.retentionUnit = retentionUnit;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getRetentionLimit() {
        return period;
    }

    public void setRetentionLimit(int retentionLimit) {
        this.period = retentionLimit;
    }

    public int getAmount() {
        return period;
    }
}
