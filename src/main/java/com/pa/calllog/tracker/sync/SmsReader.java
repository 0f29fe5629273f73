/*
 * Collects the SMS messages exchanged with one phone number. It scans the whole SMS provider and
 * keeps the rows whose address PhoneNumberUtils.compare matches the given one. getSmsMessages
 * picks the query by API level, and both paths pass each matching row to readSms, which copies its
 * columns into an SmsMessage.
 */
package com.pa.calllog.tracker.sync;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Sms;
import android.telephony.PhoneNumberUtils;

import com.pa.calllog.tracker.model.SmsMessage;

import java.util.ArrayList;
import java.util.List;

public class SmsReader {

    public SmsReader()
    {

    }

    public List<SmsMessage> getSmsMessages(Context context,String address)
    {
        // Telephony.Sms is public only from KitKat on, so the older path queries the raw sms URI
        // string instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return querySmsLegacy(context, address);
        }
        else
        {
            return querySmsModern(context,address);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private List<SmsMessage> querySmsModern(Context context, String address)
    {
        List<SmsMessage> list = new ArrayList<>( );
        // Every row and column is fetched with no selection, newest first; filtering by address
        // happens in memory below, so cost grows with the size of the whole message store.
        Cursor cursor =
                context.getContentResolver( ).query( Sms.CONTENT_URI,
                        null, null, null, "date DESC" );
        try {
            int totalSMS = cursor.getCount();
            if (cursor.moveToFirst()) {
                // Walks exactly getCount rows starting from the first and advances after each
                // check; an empty cursor fails moveToFirst and the empty list is returned.
                for (int i = 0; i < totalSMS; i++) {
                    if(PhoneNumberUtils.compare(address,cursor.getString(cursor.getColumnIndex(Sms.ADDRESS))))
                    {
                        list.add(readSms(cursor));
                    }
                    cursor.moveToNext();

                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private List<SmsMessage> querySmsLegacy(Context context,String address)
    {
        List<SmsMessage> list = new ArrayList<>( );
        // No sort order is passed here, so messages come back in whatever order the provider uses
        // by default.
        Uri uriSms = Uri.parse("content://sms");
        Cursor cursor =
                context.getContentResolver( ).query( uriSms,
                        null, null, null,null );
        if (cursor.moveToFirst()) {
            do {
                if(PhoneNumberUtils.compare(address,cursor.getString(cursor.getColumnIndex(Sms.ADDRESS))))
                {
                    list.add(readSms(cursor));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }



    /**
     * Looks up each column index by name for every row. The cursor must sit on a row and contain
     * all these columns, which the null projection in both queries supplies.
     */
    private SmsMessage readSms(Cursor cursor)
    {
        SmsMessage m = new SmsMessage();
        m.setId(cursor.getInt(cursor.getColumnIndex(Sms._ID)));
        m.setThreadId(cursor.getInt(cursor.getColumnIndex(Sms.THREAD_ID)));
        m.setAddress(cursor.getString(cursor.getColumnIndex(Sms.ADDRESS)));
        m.setPerson(cursor.getInt(cursor.getColumnIndex(Sms.PERSON)));
        m.setDate(cursor.getLong(cursor.getColumnIndex(Sms.DATE)));
        m.setDateSent(cursor.getLong(cursor.getColumnIndex(Sms.DATE_SENT)));
        m.setProtocol(cursor.getInt(cursor.getColumnIndex(Sms.PROTOCOL)));
        m.setRead(cursor.getInt(cursor.getColumnIndex(Sms.READ)));
        m.setStatus(cursor.getInt(cursor.getColumnIndex(Sms.STATUS)));
        m.setType(cursor.getInt(cursor.getColumnIndex(Sms.TYPE)));
        m.setSubject(cursor.getString(cursor.getColumnIndex(Sms.SUBJECT)));
        m.setBody(cursor.getString(cursor.getColumnIndex(Sms.BODY)));
        m.setServiceCenter(cursor.getString(cursor.getColumnIndex(Sms.SERVICE_CENTER)));
        m.setLocked(cursor.getInt(cursor.getColumnIndex(Sms.LOCKED)));
        m.setErrorCode(cursor.getInt(cursor.getColumnIndex(Sms.ERROR_CODE)));
        m.setSeen(cursor.getInt(cursor.getColumnIndex(Sms.SEEN)));
        return m;
    }
}
