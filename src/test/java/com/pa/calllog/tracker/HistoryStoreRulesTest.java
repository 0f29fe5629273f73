/*
 * Checks the CallLogStore rules for queries, number matching, trimming and import against a store
 * filled by fill(). That store holds five calls whose ids and start times run in different orders,
 * and one contact whose name contains an apostrophe. Result order is read through ids(), which
 * walks a store cursor that is already on its first row. A query with no match returns null rather
 * than an empty cursor, and the tests assert that directly.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogRecord.CallType;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.sync.CallLogBackup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The store's rules that the History screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryStoreRulesTest {

    private CallLogStore store;

    @Before
    public void fill() {
        AppRun.setUpDevice();
        // Newest first by start time the order is 5, 3, 1, 4, 2, which differs from id order, so
        // the order checks cannot pass by accident.
        store = CHMApp.getInstance().getComponent().getCallLogStore();
        // id, number, type, start time (ids and times in different orders)
        store.saveRecords(Arrays.asList(
                record(1, "+15551234567", CallType.CALL_INCOMING, 3000),
                record(2, "5551234567", CallType.CALL_MISSED, 1000),
                record(3, "+19551234567", CallType.CALL_OUTGOING, 4000),
                record(4, "+15550000000", CallType.CALL_MISSED, 2000),
                record(5, "+15559999999", CallType.CALL_INCOMING, 5000)));
        ContactInfo obrien = new ContactInfo();
        obrien.setNumber("+15550000000");
        obrien.setName("Pat O'Brien");
        obrien.setId(7);
        obrien.setUri(Uri.parse("content://com.android.contacts/contacts/7"));
        // The contact's number equals record 4's, so a name search can reach that record.
        store.saveContacts(Collections.singletonList(obrien), true);
    }

    @Test
    public void queryRecordsCursorFiltersByTypeDateAndText() {
        // A null type and empty text apply no filter: all five records, newest first.
        assertEquals(Arrays.asList(5L, 3L, 1L, 4L, 2L), ids(store.queryRecordsCursor(null, "", 0, 0)));
        assertEquals(Arrays.asList(4L, 2L), ids(store.queryRecordsCursor(CallType.CALL_MISSED, null, 0, 0)));
        // both date bounds are exclusive
        assertEquals(Arrays.asList(3L, 1L), ids(store.queryRecordsCursor(CallType.ALL, null, 2000, 5000)));
        // text matches the number or the contact's name, and is bound as a parameter
        assertEquals(Arrays.asList(4L), ids(store.queryRecordsCursor(null, "O'Brien", 0, 0)));
        // The digits occur in records 1, 2 and 3, which come back in time order: 4000, 3000, 1000.
        assertEquals(Arrays.asList(3L, 1L, 2L), ids(store.queryRecordsCursor(null, "1234567", 0, 0)));
        // The quote-laden text is matched literally, so nothing matches and the store returns
        // null.
        assertNull(store.queryRecordsCursor(null, "x' OR '1'='1", 0, 0));
        // the text's OR stays inside the type and date conditions
        assertNull(store.queryRecordsCursor(CallType.CALL_INCOMING, "O'Brien", 0, 0));
        // Type and text combine: the name belongs to a missed call, so incoming finds nothing, and
        // among missed calls only record 2 has the digits.
        assertEquals(Arrays.asList(2L), ids(store.queryRecordsCursor(CallType.CALL_MISSED, "1234567", 0, 0)));
        // Record 4 starts at 2000, which the exclusive lower bound leaves out.
        assertNull(store.queryRecordsCursor(null, "O'Brien", 2000, 9000));
    }

    @Test
    public void getRecordsByNumberMatchesTheSuffixThatPhoneNumberUtilsConfirms() {
        List<Long> found = new ArrayList<>();
        // Record 2, stored without the country code, matches; record 3 does not.
        for (CallLogRecord record : store.getRecordsByNumber("+15551234567")) {
            found.add(record.getId());
        }
        // "+19551234567" ends the same but is another number
        assertEquals(Arrays.asList(1L, 2L), found);
        // a type other than incoming, outgoing or missed matches every type
        assertEquals(2, store.getRecordsByNumberAndType("+15551234567", CallType.ALL).size());
    }

    @Test
    public void trimRecordsKeepsTheNewestAndDeleteRecordsBeforeTheOlder() {
        // Record 2 (1000) is before 2000 and goes; record 4, at exactly 2000, stays, so the bound
        // is strict.
        store.deleteRecordsBefore(2000);
        assertEquals(Arrays.asList(5L, 3L, 1L, 4L), ids(store.queryRecordsCursor(null, null, 0, 0)));
        // Keeping two leaves the newest two by time, 5 and 3.
        store.trimRecords(2);
        assertEquals(Arrays.asList(5L, 3L), ids(store.queryRecordsCursor(null, null, 0, 0)));
    }

    @Test
    public void importSkipsUnknownCallTypes() {
        store.deleteAllRecords();
        int[] types = {Calls.INCOMING_TYPE, Calls.VOICEMAIL_TYPE, Calls.OUTGOING_TYPE, Calls.REJECTED_TYPE,
                Calls.MISSED_TYPE, Calls.BLOCKED_TYPE};
        for (int i = 0; i < types.length; i++) {
            // One phone call per type, at times 1000 to 1005, so each ends up in its own sort
            // position.
            AppRun.addCall("+1555010" + i, types[i], 1000 + i, 10);
        }
        // Only incoming, outgoing and missed calls are imported, and voicemail, rejected and
        // blocked are skipped; newest first that gives missed (1004), outgoing (1002), incoming
        // (1000).
        new CallLogBackup(store, CHMApp.getInstance()).importFromPhone(AppRun.app());
        List<CallLogRecord> records = store.getAllRecords();
        assertEquals(3, records.size());
        assertEquals(CallType.CALL_MISSED, records.get(0).getCallType());
        assertEquals(CallType.CALL_OUTGOING, records.get(1).getCallType());
        assertEquals(CallType.CALL_INCOMING, records.get(2).getCallType());
    }

    private static CallLogRecord record(long id, String number, CallType type, long time) {
        CallLogRecord record = new CallLogRecord();
        record.setId(id);
        record.setNumber(number);
        record.setCallType(type);
        record.setDate(new Date(time));
        return record;
    }

    /** The ids of a store cursor (already on its first row, or null), in order. */
    private static List<Long> ids(Cursor cursor) {
        // Reads column 0 as the id. The do-while reads before moving because the cursor is already
        // on its first row, then closes it; a null cursor gives an empty list.
        List<Long> ids = new ArrayList<>();
        if (cursor != null) {
            do {
                ids.add(cursor.getLong(0));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return ids;
    }
}
