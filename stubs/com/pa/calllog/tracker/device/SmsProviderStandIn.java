// Stand-in for the phone's SMS provider (authority "sms"; it belongs to the device): a SQLite table named
// like Telephony.Sms' columns. Fill it with ContentResolver.insert(Telephony.Sms.CONTENT_URI, values)
// holding ADDRESS, BODY, DATE (ms), TYPE (1 received, 2 sent) and READ (0/1); the other columns the app
// reads default to 0 (STATUS to -1). Telephony.Sms.CONTENT_URI answers query, insert, update and delete.
package com.pa.calllog.tracker.device;

import android.provider.Telephony.Sms;

public class SmsProviderStandIn extends DeviceTableProvider {

    public SmsProviderStandIn() {
        super("sms", "CREATE TABLE sms (" + Sms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Sms.THREAD_ID + " INTEGER DEFAULT 0, " + Sms.ADDRESS + " TEXT, " + Sms.PERSON + " INTEGER DEFAULT 0, "
                + Sms.DATE + " INTEGER DEFAULT 0, " + Sms.DATE_SENT + " INTEGER DEFAULT 0, "
                + Sms.PROTOCOL + " INTEGER DEFAULT 0, " + Sms.READ + " INTEGER DEFAULT 0, "
                + Sms.STATUS + " INTEGER DEFAULT -1, " + Sms.TYPE + " INTEGER DEFAULT 1, " + Sms.SUBJECT + " TEXT, "
                + Sms.BODY + " TEXT, " + Sms.SERVICE_CENTER + " TEXT, " + Sms.LOCKED + " INTEGER DEFAULT 0, "
                + Sms.ERROR_CODE + " INTEGER DEFAULT 0, " + Sms.SEEN + " INTEGER DEFAULT 0)");
    }
}
