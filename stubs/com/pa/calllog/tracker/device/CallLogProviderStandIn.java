// Stand-in for the phone's call log provider (authority "call_log"; it belongs to the device): a SQLite
// table named like CallLog.Calls' columns. Fill it with ContentResolver.insert(CallLog.Calls.CONTENT_URI,
// values) holding NUMBER, TYPE (1 incoming, 2 outgoing, 3 missed), DATE (ms), DURATION (s) and, if wanted,
// CACHED_NAME, CACHED_NUMBER_LABEL, CACHED_NUMBER_TYPE, NEW, IS_READ, _ID. CONTENT_URI answers query,
// insert, update and delete; CONTENT_FILTER_URI/<number> answers query with the calls of that number.
package com.pa.calllog.tracker.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;

public class CallLogProviderStandIn extends DeviceTableProvider {

    public CallLogProviderStandIn() {
        super("calls", "CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calls.NUMBER + " TEXT, " + Calls.CACHED_NAME + " TEXT, " + Calls.CACHED_NUMBER_LABEL + " TEXT, "
                + Calls.CACHED_NUMBER_TYPE + " INTEGER, " + Calls.TYPE + " INTEGER, " + Calls.DATE + " INTEGER, "
                + Calls.DURATION + " INTEGER, " + Calls.NEW + " INTEGER DEFAULT 1, "
                + Calls.IS_READ + " INTEGER DEFAULT 0, min_match TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() == 3 && "filter".equals(uri.getPathSegments().get(1))) {
            return queryByNumber(table, uri, projection, selection, selectionArgs, sortOrder);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(values.getAsString(Calls.NUMBER)));
        return super.insert(uri, values);
    }
}
