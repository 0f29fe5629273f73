package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogGroup;

/**
 * View contract
 *
 */
public interface CallLogContract {

    /**
     * Interface for view
     */
    interface StatisticsView {

        /**
         * Shows summary information
         * @param group Call groups
         */
        void showSummary(final CallLogGroup group);

        /**
         * Shows entries list
         * @param group Call groups
         */
        void showList(final CallLogGroup group);

        /**
         * Shows totals
         * @param group Call groups
         */
        void showGroupTotal(final CallLogGroup group);

        /**
         * Show start date
         * @param startDate Start date
         */
        void showStartDate(final String startDate);

        /**
         * Show end date
         * @param endDate End date
         */
        void showEndDate(final String endDate);

        /**
         * Regard if there are records for this period
         * @param hasData True if there are records
         */
        void setHasData(boolean hasData);

        /**
         * Show the caller's profile
         * @param name Number of the caller
         */
        void showCallerName(final String name);

        /**
         * Show loading indicator
         * @param loading True if loading
         */
        void setLoading(final boolean loading);

        /**
         * Shows times for filtering
         * @param time Time
         */
        void showStartTime(final long time);

        /**
         * Shows times for filtering
         * @param time Time
         */
        void showEndTime(final long time);

        /**
         * First call entry
         * @param entry Entry
         */
        void showFirstEntry(final CallLogRecord entry);

        /**
         * Last call entry
         * @param entry Entry
         */
        void showLastEntry(final CallLogRecord entry);
    }
}
