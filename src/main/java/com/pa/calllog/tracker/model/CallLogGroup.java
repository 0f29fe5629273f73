/*
 * Computes every figure once, in a single pass in the constructor, and the getters only read or
 * format them. Durations are summed as long and formatted through CallLogUtils.formatDuration.
 * Missed calls count toward their own total but add no duration. Records of any other type raise
 * only the total.
 */
package com.pa.calllog.tracker.model;

import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.List;

/**
 * Figures of a group of calls: counts and durations per type, the total, and the longest incoming
 * and longest outgoing call. With no calls both longest calls are null; with calls but none of a
 * type, that longest call is an empty record of duration 0.
 */
public class CallLogGroup {

    private int incomingCount;
    private int outgoingCount;
    private int missedCount;
    private int totalCount;
    private long incomingDuration;
    private long outgoingDuration;
    private CallLogRecord longestIncomingCall;
    private CallLogRecord longestOutgoingCall;

    /**
     * An empty group: all counts are zero and both longest calls are null.
     */
    public CallLogGroup() {
    }

    public CallLogGroup(List<CallLogRecord> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // The placeholders give the comparisons below a starting duration of 0.
        longestIncomingCall = new CallLogRecord();
        longestOutgoingCall = new CallLogRecord();
        // Counts every record, so the total can exceed incoming plus outgoing plus missed when
        // other call types are present.
        totalCount = entries.size();
        for (CallLogRecord entry : entries) {
            if (entry.getCallType() == CallLogRecord.CallType.CALL_INCOMING) {
                incomingCount++;
                incomingDuration += entry.getDuration();
                // The strict greater-than keeps the first of several equally long calls: with
                // durations 30, 45 and 45, the first 45 wins, and a 0-length call never replaces
                // the placeholder.
                if (entry.getDuration() > longestIncomingCall.getDuration()) {
                    longestIncomingCall = entry;
                }
            } else if (entry.getCallType() == CallLogRecord.CallType.CALL_OUTGOING) {
                outgoingCount++;
                outgoingDuration += entry.getDuration();
                if (entry.getDuration() > longestOutgoingCall.getDuration()) {
                    longestOutgoingCall = entry;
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
        // Missed calls are left out; for example, 120 incoming and 60 outgoing are formatted as
        // 180.
        return CallLogUtils.formatDuration(incomingDuration + outgoingDuration);
    }

    public String getLongestIncoming() {
        // The null check covers the empty group, for which 0 is formatted.
        return CallLogUtils.formatDuration(longestIncomingCall == null ? 0 : longestIncomingCall.getDuration());
    }

    public String getLongestOutgoing() {
        return CallLogUtils.formatDuration(longestOutgoingCall == null ? 0 : longestOutgoingCall.getDuration());
    }

    /**
     * Longest incoming call.
     */
    public CallLogRecord getLongestIncomingCall() {
        return longestIncomingCall;
    }

    /**
     * Longest outgoing call.
     */
    public CallLogRecord getLongestOutgoingCall() {
        return longestOutgoingCall;
    }
}
