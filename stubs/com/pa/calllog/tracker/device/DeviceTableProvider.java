// Stand-in base for the phone's own content providers (they belong to the device): one SQLite table
// in memory, answered with plain SQL (query, insert, update, delete with the caller's selection and args).
package com.pa.calllog.tracker.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Keeps its table in an in-memory SQLite database, so rows last only as long as the process,
 * unlike the device's providers. Query, update and delete also ignore the URI's path, so a row URI
 * such as CONTENT_URI/5 does not limit them to row 5 as it would on a device.
 */
abstract class DeviceTableProvider extends ContentProvider {

    protected final String table;
    private final String[] createSql;
    protected SQLiteDatabase db;

    DeviceTableProvider(String table, String... createSql) {
        this.table = table;
        this.createSql = createSql;
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String sql : createSql) {
                    d.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Rows of a table or view whose min_match column matches the number in the URI's last segment. */
    protected Cursor queryByNumber(String from, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] args = {PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment())};
        return db.query(from, projection, DatabaseUtils.concatenateWhere("min_match = ?", selection),
                selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
