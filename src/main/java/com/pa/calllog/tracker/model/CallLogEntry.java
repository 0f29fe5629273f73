package com.pa.calllog.tracker.model;

import android.net.Uri;

/**
 * One row of a call list, as CallLogAdapter.readCallRecord fills it from the store's cursor. The
 * row popup and the exporter read it.
 */
public class CallLogEntry {
    public long id;
    public String number;
    /** CallLog.Calls type code */
    public int type;
    /** Formatted duration text */
    public String duration;
    /** Formatted call time text */
    public String callTime;
    public String name;
    public long contactId;
    public Uri photoUri;
    public String numberType;
    public int durationSeconds;
    /** Call start time in ms */
    public long callDate;
}
