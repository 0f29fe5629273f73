/*
 * Holds one call's fields as a mutable bean, with CallType translating the platform's int
 * call-type codes to an enum. Every int-taking type setter routes through CallType.fromValue, so
 * any unrecognised code becomes CALL_UNKNOWN instead of failing. Writing through either name of an
 * aliased pair changes what both names read. Equality and hashing look at id alone, so two records
 * with the same id but different numbers or times are equal in sets and maps.
 */
package com.pa.calllog.tracker.model;

import android.provider.CallLog;

import java.util.Date;

/**
 * One call record, as the store, the backup, the XML handler and the search index use it. Pairs of
 * names (name/cachedName, date/callStartTime, duration/callDuration, type/callType) share one field.
 */
public class CallLogRecord {

    /**
     * ALL comes first: its ordinal 0 is read as "any type". Values are CallLog.Calls codes.
     */
    public enum CallType {
        ALL(0),
        CALL_INCOMING(CallLog.Calls.INCOMING_TYPE),
        CALL_OUTGOING(CallLog.Calls.OUTGOING_TYPE),
        CALL_MISSED(CallLog.Calls.MISSED_TYPE),
        /**
         * The field default and the fallback of fromValue for any code outside the three handled
         * ones.
         */
        CALL_UNKNOWN(-1);

        private final int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the same value as getValue.
         */
        public int getCode() {
            return value;
        }

        /**
         * Codes other than incoming, outgoing and missed give CALL_UNKNOWN.
         */
        public static CallType fromValue(int value) {
            // Only these three constants are searched, so fromValue(0) gives CALL_UNKNOWN rather
            // than ALL, even though ALL holds 0. For example, fromValue(CallLog.Calls.MISSED_TYPE)
            // gives CALL_MISSED, while fromValue(-1) or fromValue(99) give CALL_UNKNOWN.
            for (CallType type : new CallType[]{CALL_INCOMING, CALL_OUTGOING, CALL_MISSED}) {
                if (type.value == value) {
                    return type;
                }
            }
            return CALL_UNKNOWN;
        }
    }

    private long id;
    private String number;
    /**
     * A record whose type is never set reports CALL_UNKNOWN, not null.
     */
    private CallType callType = CallType.CALL_UNKNOWN;
    private int ringDuration;
    private long callDuration;
    private Date callStartTime;
    private Date callConnectTime;
    private boolean connected;
    private Date callEndTime;
    private String cachedName;
    private String numberLabel;
    private String numberType;
    private boolean isNew;
    private Integer readStatus;
    private String contactId;
    private boolean fake;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    /**
     * Converts a raw code through fromValue, so codes that are not incoming, outgoing or missed
     * are stored as CALL_UNKNOWN.
     */
    public void setCallType(int code) {
        this.callType = CallType.fromValue(code);
    }

    /**
     * Same as setCallType(int).
     */
    public void setType(int code) {
        setCallType(code);
    }

    public int getRingDuration() {
        return ringDuration;
    }

    public void setRingDuration(int ringDuration) {
        this.ringDuration = ringDuration;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public long getDuration() {
        return callDuration;
    }

    public void setDuration(long duration) {
        this.callDuration = duration;
    }

    public Date getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(Date callStartTime) {
        this.callStartTime = callStartTime;
    }

    public Date getDate() {
        return callStartTime;
    }

    public void setDate(Date date) {
        this.callStartTime = date;
    }

    public Date getCallConnectTime() {
        return callConnectTime;
    }

    public void setCallConnectTime(Date callConnectTime) {
        this.callConnectTime = callConnectTime;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Date getCallEndTime() {
        return callEndTime;
    }

    public void setCallEndTime(Date callEndTime) {
        this.callEndTime = callEndTime;
    }

    public String getCachedName() {
        return cachedName;
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    public String getName() {
        return cachedName;
    }

    public void setName(String name) {
        this.cachedName = name;
    }

    public String getNumberLabel() {
        return numberLabel;
    }

    public void setNumberLabel(String numberLabel) {
        this.numberLabel = numberLabel;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    /**
     * The value written to CallLog.Calls.NEW.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /**
     * Records are the same call when their ids match (the backup merge drops duplicates this way).
     */
    @Override
    public boolean equals(Object o) {
        // All other fields are ignored, so records that differ only in number, time or type still
        // compare equal.
        return o instanceof CallLogRecord && ((CallLogRecord) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same result
        // Long.hashCode gives, so hashing stays consistent with equals. For example, id 5 hashes
        // to 5.
        return (int) (id ^ (id >>> 32));
    }
}
