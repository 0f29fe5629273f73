package com.pa.calllog.tracker.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.Toast;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.CallLogRecord.CallType;
import com.pa.calllog.tracker.model.ContactInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Call log specific utilities
 *
 */
public class CallLogUtils {

    /**
     * Get call type string
     * @param callType Call type
     * @return Call type label
     */
    public static String getCallTypeLabel(final int callType) {
        String result;
        // Any type that fromValue maps to neither outgoing nor incoming is labelled "Missed".
        CallType type = CallType.fromValue(callType);
        if (type == CallType.CALL_OUTGOING) {
            result = "Outgoing";
        } else if (type == CallType.CALL_INCOMING) {
            result = "Incoming";
        } else {
            result = "Missed";
        }
        return result;
    }

    /**
     * The phone type label
     * @param stringType Phone type as a string
     * @return Phone type label
     */
    public static String getPhoneTypeLabel(final String stringType) {
        String label = "";
        int type = 0;
        // Null or non-numeric input leaves type at 0, which matches no listed phone type, so the
        // label is empty.
        try {
            type = Integer.parseInt(stringType);
        } catch (NumberFormatException e) {
            // Ignore the exception
        }
        // Unlisted types also give an empty string. Both fax types share "Fax".
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
            label = "Mobile";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
            label = "Home";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
            label = "Work";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
            label = "Other";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
            label = "Fax";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
            label = "Fax";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
            label = "Car";
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
            label = "Pager";
        }
        return label;
    }

    /**
     * Get contact name
     * @param context Context
     * @param phoneNumber Phone number
     * @return Contact name
     */
    public static String getContactName(final Context context, final String phoneNumber) {
        // A null number and a null cursor both give "Unknown Number". A number with no matching
        // contact is returned as is.
        if (phoneNumber == null) return "Unknown Number";

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup.DISPLAY_NAME};

        String contactName = phoneNumber;

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) {
            return "Unknown Number";
        }

        // If several contacts match, the last row's name wins.
        while (cursor.moveToNext()) {
            contactName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
        }

        cursor.close();

        return contactName;
    }

    /**
     * Find contact by its number. Creates a wrapper with contact details
     * @param context Context
     * @param phoneNumber Number
     * @return Contact
     */
    public static ContactInfo findContact(final Context context, final String phoneNumber) {
        ContactInfo contact = new ContactInfo();
        contact.setNumber(phoneNumber);

        // Null or empty numbers, and numbers with no matching contact, return null rather than a
        // partly filled ContactInfo.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor phoneCursor = context.getContentResolver().query(
                uri,
                new String[] {
                        PhoneLookup._ID,
                        PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.PHOTO_ID,
                        PhoneLookup.TYPE
                },
                null,
                null,
                null);

        // Only the first matching row is used.
        if (phoneCursor != null && phoneCursor.moveToNext()) {
            long contactId = phoneCursor.getLong(phoneCursor.getColumnIndexOrThrow(PhoneLookup._ID));
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            contact.setId(contactId);
            contact.setUri(contactUri);
            contact.setName(phoneCursor.getString(phoneCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
            contact.setType(phoneCursor.getInt(phoneCursor.getColumnIndex(PhoneLookup.TYPE)));
        } else {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
            return null;
        }

        if (phoneCursor != null) {
            phoneCursor.close();
        }
        return contact;
    }

    /**
     * Format duration string
     * @param duration Duration in seconds
     * @return Formatted string
     */
    public static String formatDuration(final long duration) {
        // Seconds are split into hours, minutes and seconds, and zero parts are left out. 3725
        // gives "1h 2m 5s", 3600 gives "1h " with a trailing space, and a negative value gives an
        // empty string.
        if (duration == 0) {
            return "0 sec";
        }
        long hours = duration / 3600;
        long mins = (duration % 3600) / 60;
        long secs = duration % 60;
        String result = "";
        if (hours > 0) {
            result = "" + hours + "h ";
        }
        if (mins > 0) {
            result += mins + "m ";
        }
        if (secs > 0) {
            result += secs + "s";
        }

        return result;
    }

    /**
     * Get call type icon
     * @param callType Call type
     * @return Icon for this call type
     */
    public static int getCallTypeIcon(final int callType) {
        int result;
        // Same fallback as the label: anything not outgoing or incoming gets the missed icon.
        CallType type = CallType.fromValue(callType);
        if (type == CallType.CALL_OUTGOING) {
            result = R.drawable.box_outgoing;
        } else if (type == CallType.CALL_INCOMING) {
            result = R.drawable.box_incoming;
        } else {
            result = R.drawable.box_missed;
        }
        return result;
    }

    /**
     * Open contact
     * @param context Context
     * @param contactId Contact ID
     */
    public static void openContact(final Context context, final long contactId) {
        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
        // Required when the context is not an Activity. If no app handles the intent,
        // startActivity throws ActivityNotFoundException to the caller, as in the other intent
        // helpers here.
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
        context.startActivity(contactIntent);
    }

    /**
     * Dial
     * @param context Context
     * @param phoneNumber Number as a string
     */
    public static void dialNumber(final Context context, final String phoneNumber) {
        // Only opens the dialer with the number filled in; the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Call
     * @param context Context
     * @param phoneNumber Phone number
     */
    public static void callNumber(final Context context, final String phoneNumber) {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission. Without it,
        // startActivity throws SecurityException.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Compose SMS
     * @param context Context
     * @param phoneNumber Phone number
     */
    public static void sendSms(final Context context, final String phoneNumber) {
        // The smsto scheme opens a message composer addressed to the number.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Add new contact
     * @param context Context
     * @param phoneNumber Phone number
     */
    public static void addContact(final Context context, final String phoneNumber) {
        // Lets the user add the number to a new or an existing contact.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        context.startActivity(intent);
    }

    /**
     * Start of today
     * @return Calendar set to midnight today
     */
    public static Calendar startOfToday() {
        // Midnight in the device's default time zone. Returns a Calendar, unlike the helpers
        // below, which return milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Ms for the start of the month
     * @return Ms time
     */
    public static long startOfMonth() {
        Calendar cal = startOfToday();
        // Only the day changes, so the result is midnight on the first of this month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Ms for the start of the last month
     * @return Ms time
     */
    public static long startOfLastMonth() {
        Calendar cal = startOfToday();
        // Calendar rolls the year back when needed, so in January this gives the first of December
        // of the previous year.
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Ms for the start of yesterday
     * @return Ms time
     */
    public static long startOfYesterday() {
        Calendar cal = startOfToday();
        // Day arithmetic crosses month and year boundaries. On a daylight-saving change, the span
        // to today's midnight is not 24 hours.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis();
    }

    /**
     * Ms for the start of week
     * @return Ms time
     */
    public static long startOfWeek() {
        Calendar cal = startOfToday();
        // The first day of the week comes from the default locale, for example Sunday in the US.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        return cal.getTimeInMillis();
    }

    /**
     * Ms for the start of the day seven days ago
     * @return Ms time
     */
    public static long startOfLast7Days() {
        Calendar cal = startOfToday();
        // Seven days before midnight today, so the range covers today plus the seven whole days
        // before it.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        return cal.getTimeInMillis();
    }

    /**
     * Current time one day ago
     * @return TS
     */
    public static long startOfLast24Hours() {
        // Not truncated to midnight: exactly one calendar day before the current moment.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis();
    }

    /**
     * Start of last 30 days
     * @return TS
     */
    public static long startOfLast30Days() {
        Calendar cal = startOfToday();
        // Thirty days before midnight today, with today itself added on top.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        return cal.getTimeInMillis();
    }

    /**
     * Date format
     * @return Simple date format
     */
    public static SimpleDateFormat createDateFormat() {
        // SimpleDateFormat is not thread-safe, so each caller gets its own instance. The US locale
        // keeps month names and the AM/PM marker in English. The pattern uses a 12-hour clock and
        // no year.
        return new SimpleDateFormat("MMM dd hh:mm a", Locale.US);
    }

    /**
     * Returns small icons
     * @param callType Call type
     * @return Icon
     */
    public static int getSmallIcon(final int callType) {
        // Only outgoing calls get the outgoing icon; incoming and missed calls share the other.
        if (callType == CallType.CALL_OUTGOING.getValue()) {
            return R.drawable.outgoing_small_black;
        } else {
            return R.drawable.incoming_small_black;
        }
    }

    /**
     * Checks if keeping deleted entries is enabled
     * @param context Context
     * @return True if enabled
     */
    public static boolean isKeepDeletedEnabled(Context context) {
        // Unset means enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_keep_deleted", true);
    }

    /**
     * Checks if Marshmallow or later
     * @return True if it is 23 or later
     */
    public static boolean isMarshmallowOrLater() {
        // API level 23, where runtime permissions begin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Open play store
     * @param activity Activity
     */
    public static void openPlayStore(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Without an app that handles the market scheme, a toast is shown instead of an exception
        // escaping.
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Couldn't launch Google Play", Toast.LENGTH_LONG).show();
        }
    }
}
