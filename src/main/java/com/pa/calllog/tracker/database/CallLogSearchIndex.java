/*
 * Builds a full-text search copy of call log records in its own SQLite database, separate from the
 * main call log store. A single shared instance owns a SearchIndexHelper, which creates an FTS3
 * virtual table. saveIndex writes a batch of records into that table, adding contact details to
 * each row through findContact. findContact keeps every contact it finds in a map for as long as
 * the instance lives, so a number that repeats within a batch or across batches costs one lookup.
 * A clean save drops and recreates the table inside the same transaction, so emptying and
 * refilling succeed or roll back together.
 */
package com.pa.calllog.tracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogSearchIndex {

    private SearchIndexHelper databaseHelper;
    private static CallLogSearchIndex instance;
    /**
     * Maps a phone number to the contact found for it. Only successful lookups are stored, and
     * nothing here ever removes an entry.
     */
    private final Map<String, ContactInfo> contactCache = new HashMap<String, ContactInfo>();
    private Context context;

    private CallLogSearchIndex(Context context) {
        this.databaseHelper = new SearchIndexHelper(context);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore the
     * context they pass and return the existing instance, unless that instance has no helper.
     */
    public static synchronized CallLogSearchIndex getInstance(Context context) {
        if (instance == null || instance.databaseHelper == null) {
            instance = new CallLogSearchIndex(context);
        }
        return instance;
    }

    /**
     * Runs the whole batch as one transaction. If an SQLiteException occurs, the transaction is
     * never marked successful, so endTransaction rolls back every insert, and also the drop when
     * clean is true. The database is closed at the end, so the next call opens it again.
     */
    public void saveIndex(List<CallLogRecord> records, boolean clean) {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            if (clean) {
                db.execSQL("DROP TABLE IF EXISTS " + SearchIndexHelper.TABLE_VIRTUAL_CALL);
                db.execSQL(SearchIndexHelper.CREATE_VIRTUAL_CALL);
            }
            for (CallLogRecord entry : records) {
                ContentValues values = new ContentValues();
                String number = entry.getNumber();
                values.put(SearchIndexHelper.COLUMN_ID, entry.getId());
                values.put(SearchIndexHelper.COLUMN_NUMBER, number);
                values.put(SearchIndexHelper.COLUMN_DURATION, entry.getCallDuration());
                // Stored as epoch milliseconds. A record with a null start time throws a
                // NullPointerException, which the SQLiteException handler does not catch.
                values.put(SearchIndexHelper.COLUMN_CALL_DATE, entry.getCallStartTime().getTime());
                values.put(SearchIndexHelper.COLUMN_CALL_TYPE, entry.getCallType().getCode());
                ContactInfo info = findContact(number);
                // A number with no contact still gets a row, with its name, contact id, picture
                // and number type columns left NULL.
                if (info != null) {
                    values.put(SearchIndexHelper.COLUMN_NAME, info.getName());
                    values.put(SearchIndexHelper.COLUMN_CONTACT_ID, info.getContactId());
                    values.put(SearchIndexHelper.COLUMN_PROFILE_PIC, info.getPhotoUri().toString());
                    values.put(SearchIndexHelper.COLUMN_NUMBER_TYPE, info.getNumberType());
                }
                db.insert(SearchIndexHelper.TABLE_VIRTUAL_CALL, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Calls CallLogUtils only for numbers not yet cached. A number with no contact is never
     * cached, so it is looked up again on every call, and the final get returns null for it.
     */
    private ContactInfo findContact(String number) {
        if (!contactCache.containsKey(number)) {
            ContactInfo info = CallLogUtils.findContact(context, number);
            if (info != null) {
                contactCache.put(number, info);
                return info;
            }
        }
        return contactCache.get(number);
    }

    public static class SearchIndexHelper extends SQLiteOpenHelper {

        private static final String databaseName = "virtualdb";
        public static final String TABLE_VIRTUAL_CALL = "call_log_virtual";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NUMBER = "LOG_NUMBER";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_DURATION = "DURATION";
        public static final String COLUMN_CALL_DATE = "CALL_TIME";
        public static final String COLUMN_CALL_TYPE = "CALL_TYPE";
        public static final String COLUMN_CONTACT_ID = "CONTACT_ID";
        public static final String COLUMN_PROFILE_PIC = "PROFILE_PIC";
        public static final String COLUMN_NUMBER_TYPE = "NUMBER_TYPE";

        /**
         * _id is an ordinary FTS3 column, not a key, so saving the same record again without a
         * clean save adds a second row.
         */
        private static final String CREATE_VIRTUAL_CALL = "CREATE VIRTUAL TABLE "
                + TABLE_VIRTUAL_CALL + " USING FTS3 ("
                + COLUMN_ID + " INTEGER, "
                + COLUMN_NUMBER + " TEXT, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_DURATION + " INTEGER, "
                + COLUMN_CALL_DATE + " DATETIME, "
                + COLUMN_CONTACT_ID + " NUMERIC, "
                + COLUMN_PROFILE_PIC + " TEXT, "
                + COLUMN_NUMBER_TYPE + " TEXT, "
                + COLUMN_CALL_TYPE + " INTEGER)";

        public SearchIndexHelper(Context context) {
            super(context, databaseName, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_VIRTUAL_CALL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rebuilds the table empty instead of migrating it, so every version change loses all
            // indexed rows until saveIndex fills the table again.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIRTUAL_CALL);
            db.execSQL(CREATE_VIRTUAL_CALL);
        }
    }
}
