package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogRecord.CallType;
import com.pa.calllog.tracker.model.CallLogGroup;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Presenter that works with data
 *
 */
public class CallLogPresenter {

    private CallLogGroup summary;
    /**
     * Both times start at 0. A value of 0 in both is the same range the "Anytime" period sets.
     */
    private long startTime;
    private long endTime;

    /**
     * Null means all callers. Caller profiles are opened only while it is null.
     */
    private String filter;

    private CallLogContract.StatisticsView view;
    private SimpleDateFormat dateFormat;
    private CallLogStore dao;

    /**
     * Creates presenter
     * @param view View
     * @param caller Caller
     */
    public CallLogPresenter(final CallLogContract.StatisticsView view, final String caller, final CallLogStore dao) {
        this.view = view;
        this.filter = caller;
        this.summary = new CallLogGroup();
        this.dateFormat = CallLogUtils.createDateFormat();
        this.dao = dao;
    }

    /**
     * Set the start date
     * @param time Time
     */
    public void setStartTime(final long time) {
        startTime = time;
        view.showStartDate(dateFormat.format(new Date(time)));
        // Every setter that changes a bound queries the store again and redraws the view.
        this.loadEntries();
    }

    /**
     * Set end time
     * @param time Time
     */
    public void setEndTime(final long time) {
        endTime = time;
        view.showEndDate(dateFormat.format(new Date(time)));
        this.loadEntries();
    }

    /**
     * Fire start time
     */
    public void refreshStartTime() {
        view.showStartTime(startTime);
        this.loadEntries();
    }

    /**
     * Fire end time
     */
    public void refreshEndTime() {
        // Unlike refreshStartTime, this does not reload entries.
        view.showEndTime(endTime);
    }

    /**
     * Set period
     * @param period Period
     */
    public void applyPeriod(final int period) {
        // Period codes: 0 to 8 set a fixed range, 9 keeps the current bounds for a custom period,
        // and 10 reloads without touching them. Any other value also keeps the bounds.
        if (period == 9) {
            // Custom period
            view.setCustomPeriodVisible(true);
            if (startTime > 0) {
                view.showStartDate(dateFormat.format(new Date(startTime)));
            }
            if (endTime > 0) {
                view.showEndDate(dateFormat.format(new Date(endTime)));
            }
        } else {
            view.setCustomPeriodVisible(false);
        }

        if (period != 10) {
            // Period
            switch (period) {
                case 0:
                    // Today
                    startTime = CallLogUtils.startOfToday().getTimeInMillis();
                    endTime = new Date().getTime();
                    break;
                case 1:
                    // Yesterday
                    startTime = CallLogUtils.startOfYesterday();
                    endTime = CallLogUtils.startOfToday().getTimeInMillis();
                    break;
                case 2:
                    // This week
                    startTime = CallLogUtils.startOfWeek();
                    endTime = new Date().getTime();
                    break;
                case 3:
                    // This month
                    startTime = CallLogUtils.startOfMonth();
                    endTime = new Date().getTime();
                    break;
                case 4:
                    // Last month
                    startTime = CallLogUtils.startOfLastMonth();
                    // Runs from the first of the previous month to the first of this month.
                    endTime = CallLogUtils.startOfMonth();
                    break;
                case 5:
                    // Last 24 hours
                    startTime = CallLogUtils.startOfLast24Hours();
                    endTime = new Date().getTime();
                    break;
                case 6:
                    // Last 7 days
                    startTime = CallLogUtils.startOfLast7Days();
                    endTime = new Date().getTime();
                    break;
                case 7:
                    // Last 30 days
                    startTime = CallLogUtils.startOfLast30Days();
                    endTime = new Date().getTime();
                    break;
                case 8:
                    // Anytime
                    startTime = 0;
                    endTime = 0;
                    break;
            }
        }

        this.loadEntries();
    }

    /**
     * Opens the profile of the longest outgoing call's caller
     */
    public void showLongestOutgoingCaller() {
        if (filter == null && summary.getLongestOutgoingCall() != null) {
            view.showCallerProfile(summary.getLongestOutgoingCall().getNumber());
        }
    }

    /**
     * Opens the profile of the longest incoming call's caller
     */
    public void showLongestIncomingCaller() {
        if (filter == null && summary.getLongestIncomingCall() != null) {
            view.showCallerProfile(summary.getLongestIncomingCall().getNumber());
        }
    }

    /**
     * Load call log list
     */
    private void loadEntries() {
        // Always asks for all call types. A fresh group replaces the previous summary each time.
        List<CallLogRecord> entries = dao.getFilteredRecords(startTime, endTime, CallType.ALL.ordinal(), filter);
        summary = new CallLogGroup(entries);
        this.updateView();
    }

    /**
     * Update view
     */
    private void updateView() {
        view.showSummary(summary);
        view.showDurations(summary);
        view.showGroupTotal(summary);
        // With no entries both longest calls are null. The longest calls are shown only when data
        // exists.
        if (summary.getLongestIncomingCall() == null && summary.getLongestOutgoingCall() == null) {
            view.setHasData(false);
        } else {
            view.setHasData(true);
            view.showLongestIncomingCall(summary.getLongestIncomingCall());
            view.showLongestOutgoingCall(summary.getLongestOutgoingCall());
        }
    }
}
