// Stand-in for the phone's contacts provider (authority "com.android.contacts"; it belongs to the device):
// one SQLite table of phone rows named like ContactsContract.CommonDataKinds.Phone's columns; no photos.
// Fill it with ContentResolver.insert(Phone.CONTENT_URI, values) holding Phone.DISPLAY_NAME, Phone.NUMBER,
// Phone.TYPE (e.g. Phone.TYPE_MOBILE) and, if wanted, Phone.LABEL and Phone.CONTACT_ID (default: the new
// row's _ID; give rows one CONTACT_ID to make them one contact). Phone.CONTENT_URI answers query, insert,
// update and delete; PhoneLookup.CONTENT_FILTER_URI/<number> answers query with the matching contacts
// (PhoneLookup's _ID = the contact id, DISPLAY_NAME, NUMBER, TYPE, LABEL, PHOTO_*, LOOKUP_KEY); any other
// path (e.g. a contact's photo) answers null. Each insert, update and delete announces the change on
// ContactsContract.Contacts.CONTENT_URI, as a device's contacts provider does.
package com.pa.calllog.tracker.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

public class ContactsProviderStandIn extends DeviceTableProvider {

    public ContactsProviderStandIn() {
        super("data", "CREATE TABLE data (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, "
                + Phone.TYPE + " INTEGER, " + Phone.LABEL + " TEXT, " + Phone.PHOTO_ID + " INTEGER, "
                + Phone.PHOTO_URI + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT, " + Phone.LOOKUP_KEY + " TEXT, "
                + "min_match TEXT)",
                "CREATE VIEW phone_lookup AS SELECT " + Phone.CONTACT_ID + " AS " + PhoneLookup._ID + ", "
                + Phone.DISPLAY_NAME + " AS " + PhoneLookup.DISPLAY_NAME + ", " + Phone.NUMBER + " AS " + PhoneLookup.NUMBER
                + ", " + Phone.TYPE + " AS " + PhoneLookup.TYPE + ", " + Phone.LABEL + " AS " + PhoneLookup.LABEL + ", "
                + Phone.PHOTO_ID + " AS " + PhoneLookup.PHOTO_ID + ", " + Phone.PHOTO_URI + " AS " + PhoneLookup.PHOTO_URI
                + ", " + Phone.PHOTO_THUMBNAIL_URI + " AS " + PhoneLookup.PHOTO_THUMBNAIL_URI + ", "
                + Phone.LOOKUP_KEY + " AS " + PhoneLookup.LOOKUP_KEY + ", min_match FROM data");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Phone.CONTENT_URI.equals(uri)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        if (uri.getPathSegments().size() == 2 && "phone_lookup".equals(uri.getPathSegments().get(0))) {
            return queryByNumber("phone_lookup", uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(values.getAsString(Phone.NUMBER)));
        Uri row = super.insert(uri, values);
        if (row != null) {
            db.execSQL("UPDATE data SET " + Phone.CONTACT_ID + " = IFNULL(" + Phone.CONTACT_ID + ", " + Phone._ID + "), "
                    + Phone.LOOKUP_KEY + " = IFNULL(" + Phone.LOOKUP_KEY + ", IFNULL(" + Phone.CONTACT_ID + ", "
                    + Phone._ID + ")) WHERE " + Phone._ID + " = ?", new Object[]{row.getLastPathSegment()});
            changed();
        }
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = super.update(uri, values, selection, selectionArgs);
        changed();
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = super.delete(uri, selection, selectionArgs);
        changed();
        return rows;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }
}
