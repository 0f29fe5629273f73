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
         * Shows the total incoming and outgoing durations
         * @param group Call groups
         */
        void showDurations(final CallLogGroup group);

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
         * @param callerNumber Number of the caller
         */
        void showCallerProfile(final String callerNumber);

        /**
         * Shows or hides the custom period views
         * @param visible True to show them
         */
        void setCustomPeriodVisible(final boolean visible);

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
         * Shows the longest incoming call
         * @param entry Longest incoming call
         */
        void showLongestIncomingCall(final CallLogRecord entry);

        /**
         * Shows the longest outgoing call
         * @param entry Longest outgoing call
         */
        void showLongestOutgoingCall(final CallLogRecord entry);
    }
}
