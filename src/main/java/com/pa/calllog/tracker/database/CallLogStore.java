/*
 * Stores call log records, hidden numbers, cached contact details and a single retention policy in
 * a local SQLite database. When no database file exists yet, the database starts as a copy of a
 * bundled asset. The constructor sets the static dbDirectory before building DatabaseHelper,
 * because that helper's constructor checks for the file there and copies the asset if it is
 * missing; onUpgrade then creates the tables that older versions lack. Record reads go through
 * cursorToRecord, which reads columns by position, and writes go through recordToValues, which
 * maps values by column name. Contact-aware search joins call_log_records to contact_details on
 * the number, and saveContacts fills contact_details.
 */
package com.pa.calllog.tracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.model.RetentionPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Call log db
 */
public class CallLogStore {

    private DatabaseHelper helper;
    /**
     * Static, and overwritten by every constructor call. DatabaseHelper reads it to find or create
     * the file. It ends with a separator, so the file name can be appended directly.
     */
    private static String dbDirectory;
    private final String databaseName = "log_tracker.sqlite";
    private final String callLogTable = "call_log_records";
    private final String hideContactsTable = "hide_contacts";
    private final String contactDetailsTable = "contact_details";
    private final String retentionPolicyTable = "retention_policy";
    /**
     * Shared by saveContacts and onUpgrade so both create contact_details the same way. LOG_NUMBER
     * is the primary key, so the table holds at most one row per number.
     */
    private final String createContactTableSql = "CREATE TABLE " + contactDetailsTable + " (LOG_NUMBER TEXT PRIMARY KEY NOT NULL UNIQUE, "
            + "NAME TEXT, CONTACT_ID NUMERIC, PROFILE_PIC TEXT, NUMBER_TYPE TEXT)";

    public CallLogStore(CHMApp app) {
        // Must run before the helper is built, because the DatabaseHelper constructor reads
        // dbDirectory to check for the file: the app's database folder, e.g.
        // /data/data/com.pa.calllog.tracker/databases/.
        dbDirectory = app.getDatabasePath(databaseName).getParent() + File.separator;
        // Version 4. Opening a stored database with a lower version, including a freshly copied
        // asset whose stored version is lower, runs onUpgrade; the step from 3 to 4 executes no
        // statements.
        helper = new DatabaseHelper(app, databaseName, null, 4);
    }

    /**
     * Inserts row by row, without a transaction. Any exception is swallowed, and in that case the
     * listener is not called.
     */
    public void saveRecords(List<CallLogRecord> records) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            for (CallLogRecord record : records) {
                db.insert(callLogTable, null, recordToValues(record));
            }
            // SQLiteDatabase.insert returns -1 for a rejected row, such as a duplicate _id,
            // instead of throwing. The listener therefore receives the whole list even when some
            // rows were not stored.
            CHMApp.getInstance().getComponent().recordListener().onRecordsSaved(records);
        } catch (Exception e) {

        }
    }

    public void deleteRecords(List<CallLogRecord> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (CallLogRecord record : records) {
            db.delete(callLogTable, "_id = ?", new String[]{record.getId() + ""});
        }
    }

    public void deleteRecord(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(callLogTable, "_id = ?", new String[]{id + ""});
    }

    public void deleteAllRecords() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(callLogTable, null, null);
    }

    /**
     * Returns 0 when the query yields no row. The id is read with getInt.
     */
    public long getMaxRecordId() {
        SQLiteDatabase db = helper.getWritableDatabase();
        String query = "SELECT max(_id) FROM " + callLogTable;
        Cursor cursor = db.rawQuery(query, null);
        int maxValue = 0;
        if (cursor != null && cursor.moveToFirst()) {
            maxValue = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return maxValue;
    }

    public CallLogRecord getEarliestRecord() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Oldest record by start time, or null when the table is empty.
        String query = "SELECT * FROM " + callLogTable + " ORDER BY call_start_time ASC LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        CallLogRecord entry = null;
        if (cursor != null && cursor.moveToFirst()) {
            entry = cursorToRecord(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return entry;
    }

    public List<CallLogRecord> getAllRecords() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(callLogTable, null, null, null, null, null, "call_start_time DESC");
        List<CallLogRecord> records = new ArrayList<CallLogRecord>();
        while (cursor.moveToNext()) {
            records.add(cursorToRecord(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }

        return records;
    }

    public List<CallLogRecord> getRecordsRange(int start, int count) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // SQLite's "LIMIT offset, count" form: start 20 with count 10 returns the 21st to 30th
        // newest records.
        Cursor cursor = db.query(callLogTable, null, null, null, null, null, "call_start_time DESC LIMIT " + start + ", " + count);
        List<CallLogRecord> logs = new ArrayList<CallLogRecord>();
        while (cursor.moveToNext()) {
            logs.add(cursorToRecord(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }

        return logs;
    }

    /**
     * Returns a cursor already on its first row, or null when nothing matches; the caller must
     * close a non-null cursor. Its columns come from the join and are not in the order
     * cursorToRecord reads.
     */
    public Cursor queryRecordsCursor(CallLogRecord.CallType filterType, String searchText, long startDate, long endDate) {

        String where = "";
        String[] args = null;

        String query = "SELECT " +
                "_id, number, call_type, call_duration," +
                "call_start_time, NAME, CONTACT_ID, " +
                "PROFILE_PIC, T.NUMBER_TYPE as NUMBER_TYPE " +
                "FROM " + callLogTable + " c " +
                "LEFT OUTER JOIN " + contactDetailsTable + " T ON c.number = T.LOG_NUMBER";
        // Any other filter type, including null, adds no type condition.
        if (filterType == CallLogRecord.CallType.CALL_INCOMING) {
            where = "call_type = " + CallLog.Calls.INCOMING_TYPE;

        } else if (filterType == CallLogRecord.CallType.CALL_MISSED) {
            where = "call_type = " + CallLog.Calls.MISSED_TYPE;

        } else if (filterType == CallLogRecord.CallType.CALL_OUTGOING) {
            where = "call_type = " + CallLog.Calls.OUTGOING_TYPE;

        }

        // Dates apply only when startDate is positive. Both bounds are exclusive, and endDate is
        // used exactly as given.
        if (startDate > 0) {
            if (TextUtils.isEmpty(where)) {
                where = "call_start_time > " + startDate + " AND call_start_time < " + endDate;
            } else {
                where += " AND call_start_time > " + startDate + " AND call_start_time < " + endDate;
            }
        }

        if (!TextUtils.isEmpty(searchText)) {
            // Wrapped in parentheses when earlier conditions exist, because AND binds tighter than
            // OR; without them, a name match would bypass the type and date filters. For example,
            // MISSED with search "55" and no dates gives call_type = 3 AND ( number LIKE ? OR
            // T.NAME LIKE ?).
            String temp = " number LIKE ? OR T.NAME LIKE ?";
            if (!TextUtils.isEmpty(where)) {
                where += " AND (" + temp + ") ";
            } else {
                where += temp;
            }
            // The search text is bound as an argument and wrapped in % for substring matching. Any
            // % or _ inside it still acts as a LIKE wildcard.
            args = new String[]{"%" + searchText + "%", "%" + searchText + "%"};
        }

        if (!TextUtils.isEmpty(where)) {
            query += " WHERE " + where;
        }

        query += " ORDER BY c.call_start_time DESC";

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public List<CallLogRecord> getRecordsByNumber(String number) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String query = "SELECT * FROM " + callLogTable
                + " WHERE number LIKE ?"
                + " ORDER BY call_start_time DESC";
        // Drops the first three characters and matches on the rest as a suffix. For example,
        // "+15551234567" becomes the pattern "%551234567". Numbers of three characters or fewer
        // are used whole.
        Cursor cursor = db.rawQuery(query, new String[]{"%" + (number.length() > 3 ? number.substring(3) : number)});
        List<CallLogRecord> records = new ArrayList<CallLogRecord>();
        while (cursor.moveToNext()) {
            // The LIKE only narrows the candidates. PhoneNumberUtils.compare against column 1
            // (number) decides whether a row is the same number, which tolerates formatting
            // differences.
            if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                records.add(cursorToRecord(cursor));
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return records;
    }

    public CallLogRecord getRecordById(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(callLogTable, null, "_id = ?", new String[]{id + ""}, null, null, null);
        CallLogRecord entry = null;
        if (cursor != null && cursor.moveToFirst()) {
            entry = cursorToRecord(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return entry;
    }

    public List<CallLogRecord> getRecordsByNumberAndType(String number, CallLogRecord.CallType filterType) {
        String where = "";
        if (filterType == CallLogRecord.CallType.CALL_INCOMING) {
            where = "call_type = " + CallLog.Calls.INCOMING_TYPE;

        } else if (filterType == CallLogRecord.CallType.CALL_MISSED) {
            where = "call_type = " + CallLog.Calls.MISSED_TYPE;

        } else if (filterType == CallLogRecord.CallType.CALL_OUTGOING) {
            where = "call_type = " + CallLog.Calls.OUTGOING_TYPE;

        } else {
            where = "call_type LIKE '%'";

        }
        SQLiteDatabase db = helper.getReadableDatabase();
        String query = "SELECT * FROM " + callLogTable + " WHERE " + where
                + " AND number LIKE ?"
                + " ORDER BY call_start_time DESC";
        Cursor cursor = db.rawQuery(query, new String[]{"%" + (number.length() > 3 ? number.substring(3) : number)});
        List<CallLogRecord> records = new ArrayList<CallLogRecord>();
        while (cursor.moveToNext()) {
            if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                records.add(cursorToRecord(cursor));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return records;

    }

    public List<String> getDistinctNumbers() {
        List<String> numbers = new ArrayList<String>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Passing true makes this a SELECT DISTINCT, so each number appears once.
        Cursor cursor = db.query(true, callLogTable, new String[]{"number"}, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
            cursor.close();
        }
        return numbers;
    }

    public List<CallLogRecord> getFilteredRecords(long startTime, long endTime, int type, String number) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // A condition that every real row meets, so each optional filter below can simply append "
        // AND ...".
        String query = "SELECT * FROM " + callLogTable + " WHERE _id != -1 ";
        String[] args = null;
        if (startTime > 0) {
            query += " AND call_start_time > " + startTime;
        }
        if (endTime > 0) {
            query += " AND call_start_time < " + endTime;
        }
        // A type of 0 means every call type.
        if (type != 0) {
            query += " AND call_type = " + type;
        }

        if (!TextUtils.isEmpty(number)) {
            query += " AND number LIKE ?";
            // Uses the same three-character suffix pattern as getRecordsByNumber, but without the
            // PhoneNumberUtils check, so numbers that merely share the suffix are included.
            args = new String[]{"%" + (number.length() > 3 ? number.substring(3) : number)};
        }

        query += " ORDER BY call_start_time DESC";
        Cursor cursor = db.rawQuery(query, args);
        List<CallLogRecord> records = new ArrayList<CallLogRecord>();
        while (cursor.moveToNext()) {
            records.add(cursorToRecord(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    public List<String> getHiddenNumbers() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> results = new ArrayList<String>();
        Cursor cursor = db.query(hideContactsTable, new String[]{"phone_number"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            results.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        return results;
    }

    /**
     * Returns null on success, or a user-facing message when the insert fails. An empty or null
     * name leaves the name column NULL.
     */
    public String addHiddenNumber(String number, int type, String name, int status) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("phone_number", number);
            if (name != null && name.length() > 0) {
                values.put("name", name);
            }

            values.put("number_type", type);
            values.put("delete_type", status);
            // Throws on a constraint violation, such as a repeated phone_number when the table has
            // the UNIQUE constraint created in onUpgrade.
            db.insertOrThrow(hideContactsTable, null, values);
            return null;
        } catch (Exception e) {
            return "Cannot add this number. Please check whether already added.";
        }
    }

    public void removeHiddenNumber(String number) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(hideContactsTable, "phone_number=?", new String[]{number});
    }

    public int countRecordsAfter(long time) {
        String query = "SELECT count(*) FROM " + callLogTable + " WHERE call_start_time > " + time;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public void deleteRecordsBefore(long time) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Strictly earlier than time. A record starting exactly at time is kept.
        db.delete(callLogTable, "call_start_time < ?", new String[]{time + ""});
    }

    public void trimRecords(int count) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Keeps the count newest records by start time and deletes the rest. For example, count
        // 500 on 800 rows deletes the 300 oldest; count 0 deletes every row.
        db.delete(callLogTable, "_id NOT IN (SELECT _id from " + callLogTable +
                        " ORDER BY call_start_time DESC LIMIT ? )", new String[]{count + ""}

        );
    }

    public int saveContacts(List<ContactInfo> contacts, boolean clean) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The drop and recreate happen outside the insert transaction. DROP without IF EXISTS
        // throws when the table is missing, and that exception is ignored.
        if (clean) {
            try {
                db.execSQL("DROP TABLE " + contactDetailsTable);
            } catch (Exception e) {
                //Table does not exist
            }
            db.execSQL(createContactTableSql);
        }
        try {
            // The inserts commit together. A row repeating an existing LOG_NUMBER makes insert
            // return -1 and is skipped without aborting the batch.
            db.beginTransaction();
            for (ContactInfo contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("LOG_NUMBER", contact.getNumber());
                values.put("NAME", contact.getName());
                values.put("CONTACT_ID", contact.getContactId());
                values.put("PROFILE_PIC", contact.getPhotoUri().toString());
                values.put("NUMBER_TYPE", contact.getNumberType());
                db.insert(contactDetailsTable, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            db.endTransaction();
        }

        // The number of contacts passed in, not the number of rows actually inserted.
        return contacts.size();
    }

    public int getContactCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // count(CONTACT_ID) skips rows whose CONTACT_ID is NULL. Any error, such as a missing
            // table, yields 0.
            Cursor cursor = db.query(contactDetailsTable, new String[]{"count(CONTACT_ID)"}, null, null, null, null, null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public void saveRetentionPolicy(RetentionPolicy policy) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The table holds at most one row: the old policy is deleted before the new one is
        // inserted.
        db.delete(retentionPolicyTable, null, null);
        ContentValues values = new ContentValues();

        // Each enum is stored as a flag. status 0 means KEEP_FOREVER and any other mode is stored
        // as 1; retention_type 0 means DAYS and anything else is stored as 1. getRetentionPolicy
        // reads 1 back as DELETE_OLD and LOGS.
        values.put("status", policy.getDeleteMode() == RetentionPolicy.DeleteMode.KEEP_FOREVER ? 0 : 1);
        values.put("retention_type", policy.getRetentionUnit() == RetentionPolicy.RetentionUnit.DAYS ? 0 : 1);
        values.put("period", policy.getPeriod());
        db.insert(retentionPolicyTable, null, values);
    }

    public RetentionPolicy getRetentionPolicy() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Returned unchanged, with its defaults, when there is no row or the table does not exist.
        RetentionPolicy policy = new RetentionPolicy();
        try {
            Cursor cursor = db.query(retentionPolicyTable, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                policy.setDeleteMode(cursor.getInt(cursor.getColumnIndex("status")) == 0 ? RetentionPolicy.DeleteMode.KEEP_FOREVER : RetentionPolicy.DeleteMode.DELETE_OLD);
                policy.setPeriod(cursor.getInt(cursor.getColumnIndex("period")));
                policy.setRetentionUnit(cursor.getInt(cursor.getColumnIndex("retention_type")) == 0 ? RetentionPolicy.RetentionUnit.DAYS : RetentionPolicy.RetentionUnit.LOGS);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            //Table does not exist
        }
        return policy;
    }

    /**
     * db to call log obj
     */
    private CallLogRecord cursorToRecord(Cursor cursor) {
        // Reads by position, so it depends on the table's column order: _id, number, call_type,
        // ring_duration, call_duration, call_start_time, call_connect_time, is_connected,
        // call_end_time, cached_name, number_label, number_type, in_new. It suits only cursors
        // built from SELECT * or a query with null columns.
        CallLogRecord record = new CallLogRecord();
        int index = 0;
        record.setId(cursor.getInt(index++));
        record.setNumber(cursor.getString(index++));
        // Restores the type from its integer code, the same code recordToValues stores.
        record.setCallType(cursor.getInt(index++));
        record.setRingDuration(cursor.getInt(index++));
        record.setCallDuration(cursor.getInt(index++));
        record.setCallStartTime(new Date(cursor.getLong(index++)));
        record.setCallConnectTime(new Date(cursor.getLong(index++)));
        record.setConnected(cursor.getInt(index++) != 0);
        record.setCallEndTime(new Date(cursor.getLong(index++)));
        record.setCachedName(cursor.getString(index++));
        record.setNumberLabel(cursor.getString(index++));
        record.setNumberType(cursor.getString(index++));
        record.setNew(cursor.getInt(index++) != 0);
        return record;
    }

    /**
     * entry to values
     */
    private ContentValues recordToValues(CallLogRecord record) {
        ContentValues values = new ContentValues();
        values.put("_id", record.getId());
        values.put("number", record.getNumber());
        values.put("call_type", record.getCallType().getCode());
        values.put("ring_duration", record.getRingDuration());
        values.put("call_duration", record.getCallDuration());
        // Booleans are put as-is, and cursorToRecord reads them back as true whenever the stored
        // value is non-zero.
        values.put("is_connected", record.isConnected());
        // Null dates and strings are left out, so those columns keep their default value rather
        // than receiving a value here.
        if (record.getCallStartTime() != null) {
            values.put("call_start_time", record.getCallStartTime().getTime());
        }
        if (record.getCallConnectTime() != null) {
            values.put("call_connect_time", record.getCallConnectTime().getTime());
        }
        if (record.getCallEndTime() != null) {
            values.put("call_end_time", record.getCallEndTime().getTime());
        }
        if (record.getCachedName() != null) {
            values.put("cached_name", record.getCachedName());
        }
        if (record.getNumberLabel() != null) {
            values.put("number_label", record.getNumberLabel());
        }
        if (record.getNumberType() != null) {
            values.put("number_type", record.getNumberType());
        }
        values.put("in_new", record.isNew());
        if (record.getReadStatus() != null) {
            values.put("is_read", record.getReadStatus());
        }
        return values;
    }

    /**
     * helper sqlite cls
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        Context context;

        /**
         * Runs once per helper. If the file is missing, it first lets SQLiteOpenHelper create an
         * empty database (onCreate does nothing), then overwrites that file with the asset copy.
         * An IOException during the copy is only printed, leaving the empty database in place.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
            if (!databaseExists()) {
                try {
                    //Copy the database from assests
                    this.getReadableDatabase().close();
                    copyDatabaseFromAssets(this.context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //We do nothing, we copy the database from assests in constructor
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative. A version 1 database gets hide_contacts, contact_details
            // and retention_policy, while a version 2 database gets only retention_policy.
            if (oldVersion < 2) {
                db.execSQL("CREATE TABLE hide_contacts (_id INTEGER PRIMARY KEY "
                        + " AUTOINCREMENT  NOT NULL , phone_number VARCHAR NOT NULL UNIQUE , "
                        + "name VARCHAR, number_type INTEGER, delete_type INTEGER)");
                db.execSQL(createContactTableSql);
            }
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE " + retentionPolicyTable + " (status INTEGER, retention_type INTEGER, period INTEGER)");
            }
        }

        public boolean databaseExists() {
            // Uses the static dbDirectory, so the outer constructor must set it before building
            // this helper.
            File dbFile = new File(dbDirectory + databaseName);
            return dbFile.exists();
        }

        private void copyDatabaseFromAssets(Context context)
                throws IOException {
            InputStream assestDB = context.getAssets().open(
                    databaseName);
            String outFileName = dbDirectory + databaseName;

            OutputStream myDB = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each pass copies up
            // to 1024 bytes.
            while ((length = assestDB.read(buffer)) > 0) {
                myDB.write(buffer, 0, length);
            }
            myDB.flush();
            myDB.close();
            assestDB.close();
        }
    }
}
