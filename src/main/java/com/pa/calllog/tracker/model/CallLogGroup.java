package com.pa.calllog.tracker.model;

import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.List;

/**
 * Figures of a group of calls: counts and durations per type, the total, and the longest incoming
 * (first entry) and longest outgoing (last entry) call. With no calls both entries are null; with
 * calls but none of a type, that entry is an empty record of duration 0.
 */
public class CallLogGroup {

    private int incomingCount;
    private int outgoingCount;
    private int missedCount;
    private int totalCount;
    private long incomingDuration;
    private long outgoingDuration;
    private CallLogRecord firstEntry;
    private CallLogRecord lastEntry;

    public CallLogGroup() {
    }

    public CallLogGroup(List<CallLogRecord> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        firstEntry = new CallLogRecord();
        lastEntry = new CallLogRecord();
        totalCount = entries.size();
        for (CallLogRecord entry : entries) {
            if (entry.getCallType() == CallLogRecord.CallType.CALL_INCOMING) {
                incomingCount++;
                incomingDuration += entry.getDuration();
                if (entry.getDuration() > firstEntry.getDuration()) {
                    firstEntry = entry;
                }
            } else if (entry.getCallType() == CallLogRecord.CallType.CALL_OUTGOING) {
                outgoingCount++;
                outgoingDuration += entry.getDuration();
                if (entry.getDuration() > lastEntry.getDuration()) {
                    lastEntry = entry;
                }
            } else if (entry.getCallType() == CallLogRecord.CallType.CALL_MISSED) {
                missedCount++;
            }
        }
    }

    public int getIncomingCount() {
        return incomingCount;
    }

    public int getOutgoingCount() {
        return outgoingCount;
    }

    public int getMissedCount() {
        return missedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getIncomingDuration() {
        return CallLogUtils.formatDuration(incomingDuration);
    }

    public String getOutgoingDuration() {
        return CallLogUtils.formatDuration(outgoingDuration);
    }

    /**
     * Incoming plus outgoing talk time.
     */
    public String getTotalDuration() {
        return CallLogUtils.formatDuration(incomingDuration + outgoingDuration);
    }

    public String getLongestIncoming() {
        return CallLogUtils.formatDuration(firstEntry == null ? 0 : firstEntry.getDuration());
    }

    public String getLongestOutgoing() {
        return CallLogUtils.formatDuration(lastEntry == null ? 0 : lastEntry.getDuration());
    }

    /**
     * Longest incoming call.
     */
    public CallLogRecord getFirstEntry() {
        return firstEntry;
    }

    /**
     * Longest outgoing call.
     */
    public CallLogRecord getLastEntry() {
        return lastEntry;
    }
}
