/*
 * Mutable holder for the columns of one SMS row; code outside can read back only date, type and
 * body, and every other field is set-only. Values are stored as given, with no conversion or
 * checks.
 */
package com.pa.calllog.tracker.model;

/**
 * One SMS of the phone's SMS store, as SmsReader reads it (type 1 received, 2 sent).
 */
public class SmsMessage {
    private int id;
    private int threadId;
    private String address;
    private int person;
    /**
     * Kept as a raw long rather than a Date, as is dateSent, so no conversion or time zone is
     * applied here.
     */
    private long date;
    private long dateSent;
    private int protocol;
    /**
     * read, seen, locked and status keep the provider's int values instead of booleans, so any
     * number passes through unchanged.
     */
    private int read;
    private int status;
    private int type;
    private String subject;
    private String body;
    private String serviceCenter;
    private int locked;
    private int errorCode;
    private int seen;

    public void setId(int id) {
        this.id = id;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPerson(int person) {
        this.person = person;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }
}
