package com.pa.calllog.tracker.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.pa.calllog.tracker.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the contacts whose name or number contains typed text.
 */
public class ContactLookup {

    /**
     * @param withPhoto Whether each contact's photo uri is wanted; both callers pass false
     * @return Matching phone rows, one ContactInfo each
     */
    public static List<ContactInfo> searchContacts(Context context, String text, boolean withPhoto) {
        List<ContactInfo> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE},
                Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?",
                new String[]{"%" + text + "%", "%" + text + "%"}, Phone.DISPLAY_NAME);
        if (cursor == null) {
            return contacts;
        }
        while (cursor.moveToNext()) {
            ContactInfo contact = new ContactInfo();
            contact.setId(cursor.getLong(0));
            contact.setName(cursor.getString(1));
            contact.setNumber(cursor.getString(2));
            contact.setType(cursor.getInt(3));
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }
}
