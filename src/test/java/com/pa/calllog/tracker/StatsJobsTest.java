/*
 * Runs the caller profile, advanced search and statistics screens from the main screen, using a
 * handful of contacts, calls and SMS added to the emulated phone. Times are offsets in hours from
 * one `now`, so each period boundary is chosen to include or exclude known calls. `pick` answers
 * the shared date-time dialog, `select` changes a spinner, `search` runs a search and waits for
 * its count, and `withText` finds visible views by text. Most checks read view text, so the
 * expected counts and durations follow directly from the calls each test adds.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static android.provider.CallLog.Calls.OUTGOING_TYPE;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pa.calllog.tracker.fragment.CallerProfileFragment;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of caller profile, advanced search and statistics, run as a user runs them from the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

    /**
     * Milliseconds in an hour: 3,600,000.
     */
    private static final long HOUR = 3600_000L;

    private static void select(MainLogActivity main, Spinner spinner, int position) {
        // A `Spinner` reports a new selection only after layout, so the screen is laid out and
        // then idled for the listener's work to finish.
        spinner.setSelection(position);
        AppRun.layOut(main);
        AppRun.idle();
    }

    /**
     * Inserts a message into the SMS provider; type 1 is `MESSAGE_TYPE_INBOX` and 2 is
     * `MESSAGE_TYPE_SENT`.
     */
    static void addSms(String address, int type, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        AppRun.app().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    private static Fragment shown(MainLogActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    @Test
    public void profileFromHistoryPhotoShowsCallsStatisticsAndMessages() throws Exception {
        AppRun.setUpDevice();
        long now = System.currentTimeMillis();
        AppRun.addContact("Alice Example", "+15550101");
        AppRun.addCall("+15550101", INCOMING_TYPE, now - 5 * HOUR, 65);
        AppRun.addCall("+15550101", OUTGOING_TYPE, now - 4 * HOUR, 130);
        AppRun.addCall("+15550101", INCOMING_TYPE, now - 3 * HOUR, 20);
        AppRun.addCall("+15550199", MISSED_TYPE, now - 2 * HOUR, 0);
        addSms("+15550101", 1, "Are you there?", now - HOUR);
        // The same number written with spaces and a dash is still expected among the contact's
        // messages, while the message from +15550199 is not.
        addSms("+1 555-0101", 2, "On my way", now - HOUR / 2);
        addSms("+15550199", 1, "Someone else", now);

        MainLogActivity main = AppRun.start();
        ListView history = main.findViewById(android.R.id.list);
        assertTrue(AppRun.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > 4));
        AppRun.layOut(main);
        ((View) withText(history, "Alice Example").getParent().getParent()).findViewById(R.id.imgCallerPic).performClick();
        AppRun.idle();
        AppRun.answer(main, true); // READ_SMS, asked for by the profile
        AppRun.layOut(main);

        assertEquals("Alice Example", title(main));
        assertEquals("+15550101", subtitle(main));
        View profile = shown(main).getView();
        // Counted for this contact only: incoming calls at −5 h and −3 h, and the outgoing call at
        // −4 h.
        assertEquals("2", AppRun.texts(profile.findViewById(R.id.txtIncomingCallsUser)).trim());
        assertEquals("1", AppRun.texts(profile.findViewById(R.id.txtOutgoingCallsUser)).trim());

        assertEquals("History\nStatistics\nMessages\n", AppRun.texts(profile.findViewById(R.id.tabsCallerProfile)));
        ViewPager pager = profile.findViewById(R.id.viewpagerCallerProfile);
        RecyclerView calls = profile.findViewById(R.id.listUserHistory);
        assertEquals(3, calls.getAdapter().getItemCount());
        String callTexts = AppRun.texts(calls);
        // The durations 65 s and 130 s are shown as "1m 5s" and "2m 10s".
        assertTrue(callTexts, callTexts.contains("1m 5s") && callTexts.contains("2m 10s"));

        pager.setCurrentItem(1);
        AppRun.idle();
        AppRun.layOut(main);
        // The statistics tab is page 1, and its count is found by searching the pager's views.
        assertEquals("2", text(pager, R.id.txtTotalIncomingCountStats));

        pager.setCurrentItem(2);
        AppRun.idle();
        AppRun.layOut(main);
        RecyclerView sms = profile.findViewById(R.id.recyclerSMSThread);
        assertEquals(2, sms.getAdapter().getItemCount());
        String smsTexts = AppRun.texts(sms);
        assertTrue(smsTexts, smsTexts.contains("Are you there?") && smsTexts.contains("On my way"));

        profile.findViewById(R.id.btnCallProfile).performClick();
        AppRun.answer(main, true); // CALL_PHONE
        Intent call = shadowOf(AppRun.app()).getNextStartedActivity();
        // Other activities may have been started before the call, so the queue is drained until an
        // `ACTION_CALL` intent appears.
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadowOf(AppRun.app()).getNextStartedActivity();
        }
        assertNotNull("the call is placed", call);
        assertEquals("tel:+15550101", call.getDataString());

        main.onBackPressed();
        AppRun.idle();
        // `subtitle` would return "null" if no subtitle were set, so "" shows that going back set
        // an empty subtitle.
        assertEquals("", subtitle(main));
    }

    /** Picks a date, OK, then the time, OK, in the date-time picker the screen opened. */
    private static void pick(MainLogActivity main, long time) {
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("datePicker");
        View view = dialog.getView();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        ((DatePicker) view.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        view.findViewById(R.id.btnOK).performClick();
        TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
        view.findViewById(R.id.btnOK).performClick();
        AppRun.idle();
    }

    private static String title(MainLogActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private static String subtitle(MainLogActivity main) {
        // `String.valueOf` turns a missing subtitle into "null" instead of throwing.
        return String.valueOf(main.getSupportActionBar().getSubtitle());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Alice and Bob as contacts, and four calls of the last five hours; returns now. */
    private static long fourCallsAndTwoContacts(long now) {
        AppRun.setUpDevice();
        AppRun.addContact("Alice Example", "+15550101");
        AppRun.addContact("Bob Example", "+15550102");
        AppRun.addCall("+15550101", INCOMING_TYPE, now - 5 * HOUR, 65);
        AppRun.addCall("+15550102", INCOMING_TYPE, now - 4 * HOUR, 300);
        AppRun.addCall("+15550101", OUTGOING_TYPE, now - 3 * HOUR, 130);
        AppRun.addCall("+15550103", MISSED_TYPE, now - 2 * HOUR, 0);
        return now;
    }

    @Test
    public void statisticsShowFiguresPerPeriodAndOpenTheLongestCallersProfile() throws Exception {
        long now = fourCallsAndTwoContacts(System.currentTimeMillis());
        // With this extra 20 s outgoing call, Anytime totals are: incoming 2 (65+300 = 365 s = 6m
        // 5s), outgoing 2 (130+20 = 150 s = 2m 30s), missed 1, all 5, and 515 s = 8m 35s.
        AppRun.addCall("+15550101", OUTGOING_TYPE, now - HOUR, 20);
        MainLogActivity main = AppRun.start();

        ((ListView) main.findViewById(R.id.listNavDrawer)).performItemClick(null, 2, 2);
        AppRun.idle();
        View root = shown(main).getView();
        Spinner period = root.findViewById(R.id.spinnerPeriodStatistics);
        assertEquals("Anytime", period.getSelectedItem().toString());
        assertEquals(main.getString(R.string.statistics), title(main));
        assertEquals("2", text(root, R.id.txtTotalIncomingCountStats));
        assertEquals("2", text(root, R.id.txtTotalOutgoingCountStats));
        assertEquals("1", text(root, R.id.txtTotalMissedCountStats));
        assertEquals("5", text(root, R.id.txtTotalCountStats));
        assertEquals("6m 5s", text(root, R.id.txtTotalIncomingDurStats));
        assertEquals("2m 30s", text(root, R.id.txtTotalOutgoingDurStats));
        assertEquals("8m 35s", text(root, R.id.txtTotalCallDurationStats));
        // Time is advanced past the pie chart's animation, and the whole window is drawn once into
        // a 1080×1920 bitmap before the longest-call blocks are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100)); // the pie's animation
        AppRun.layOut(main).draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920,
                android.graphics.Bitmap.Config.ARGB_8888)));
        String incoming = AppRun.texts(root.findViewById(R.id.llLongestIncomingStats));
        // The longest incoming call is Bob's 300 s call, and the longest outgoing call is Alice's
        // 130 s call.
        assertTrue(incoming, incoming.contains("+15550102") && incoming.contains("Bob Example"));
        String outgoing = AppRun.texts(root.findViewById(R.id.llLongestOutgoingStats));
        assertTrue(outgoing, outgoing.contains("+15550101") && outgoing.contains("Alice Example"));

        // Tapping the longest incoming call opens that caller's profile; back returns here.
        root.findViewById(R.id.llLongestIncomingStats).performClick();
        AppRun.idle();
        assertTrue(shown(main) instanceof CallerProfileFragment);
        assertEquals("Bob Example", title(main));
        assertEquals("+15550102", subtitle(main));
        main.onBackPressed();
        AppRun.idle();
        // Going back rebuilt the statistics view, so the root is fetched again before the next
        // tap.
        root = shown(main).getView();
        root.findViewById(R.id.llLongestOutgoingStats).performClick();
        AppRun.idle();
        assertEquals("+15550101", subtitle(main));
        main.onBackPressed();
        AppRun.idle();

        // Custom period: from 3.5 hours ago there is no incoming call, and its block is hidden.
        root = shown(main).getView();
        period = root.findViewById(R.id.spinnerPeriodStatistics);
        // Position 9 is the custom period, which shows the start and end fields.
        select(main, period, 9);
        assertEquals(View.VISIBLE, root.findViewById(R.id.llCustomPeriodStats).getVisibility());
        root.findViewById(R.id.txtCustomPeriodStartTimeStats).performClick();
        // From −3.5 h the two incoming calls (−5 h, −4 h) drop out, leaving outgoing calls at −3 h
        // and −1 h and the missed call at −2 h.
        pick(main, now - 7 * HOUR / 2);
        assertEquals("0", text(root, R.id.txtTotalIncomingCountStats));
        assertEquals("2", text(root, R.id.txtTotalOutgoingCountStats));
        assertEquals(View.GONE, root.findViewById(R.id.llLongestIncomingStats).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.llLongestOutgoingStats).getVisibility());
        root.findViewById(R.id.txtCustomPeriodEndTimeStats).performClick();
        // An end at −1.5 h drops the −1 h outgoing call, leaving the −3 h outgoing call and the −2
        // h missed call: 2 in all.
        pick(main, now - 3 * HOUR / 2);
        assertEquals("1", text(root, R.id.txtTotalOutgoingCountStats));
        assertEquals("2", text(root, R.id.txtTotalCountStats));

        // A period without calls hides both blocks.
        root.findViewById(R.id.txtCustomPeriodEndTimeStats).performClick();
        // The window −3.5 h to −3.25 h contains no call, because the nearest is at −3 h. The
        // section title stays visible while both longest-call blocks are hidden.
        pick(main, now - 13 * HOUR / 4);
        assertEquals("0", text(root, R.id.txtTotalCountStats));
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtLongCallTitleStats).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.llLongestIncomingStats).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.llLongestOutgoingStats).getVisibility());
    }

    /** The visible view that shows the text (a menu item of the action bar, a button). */
    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // `contentEquals` compares with any `CharSequence`, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void search(MainLogActivity main, View root, String count) throws Exception {
        TextView shownCount = root.findViewById(R.id.txtResultCountAdvSearch);
        // The count is cleared first, so the wait ends on the new result even when it equals the
        // previous one.
        shownCount.setText("");
        root.findViewById(R.id.btnSearchAdv).performClick();
        // The wait's result is not checked; the assertion below reports a missing or wrong count.
        AppRun.waitFor(() -> shownCount.getText().length() > 0);
        assertEquals(count, shownCount.getText().toString());
        AppRun.layOut(main);
    }

    private static int phoneCalls() {
        try (Cursor c = AppRun.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void advancedSearchFindsSelectsDeletesAndExportsCalls() throws Exception {
        long now = fourCallsAndTwoContacts(System.currentTimeMillis());
        // A 40-day-old call lies outside the default 7-day period and only appears with Anytime.
        AppRun.addCall("+15550104", OUTGOING_TYPE, now - 40 * 24 * HOUR, 30);
        MainLogActivity main = AppRun.start();

        ((ListView) main.findViewById(R.id.listNavDrawer)).performItemClick(null, 1, 1);
        AppRun.idle();
        assertEquals(main.getString(R.string.advanced_search), title(main));
        View root = shown(main).getView();
        Spinner period = root.findViewById(R.id.spinnerPeriodAdvSearch);
        TextView toggle = root.findViewById(R.id.txtShowAdvSearch);
        View options = root.findViewById(R.id.llSearchOptionsAdv);
        // The default search covers all types for the last 7 days, giving the four recent calls.
        search(main, root, "(4)"); // all types, any text, the last 7 days
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(main.getString(R.string.show), toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(main.getString(R.string.hide), toggle.getText().toString());

        ((RadioButton) root.findViewById(R.id.radioIncoming)).setChecked(true);
        ((EditText) root.findViewById(R.id.editNameAdvSearch)).setText("Bob");
        // Incoming and "Bob" match only Bob's call.
        search(main, root, "(1)");
        assertTrue(AppRun.texts(root).contains("+15550102"));
        toggle.performClick();
        ((EditText) root.findViewById(R.id.editNameAdvSearch)).setText("0101");
        search(main, root, "(1)");
        toggle.performClick();
        ((RadioButton) root.findViewById(R.id.radioOutgoing)).setChecked(true);
        ((EditText) root.findViewById(R.id.editNameAdvSearch)).setText("");
        // Position 8 is Anytime; outgoing then matches Alice's −3 h call and the 40-day-old call.
        select(main, period, 8); // Anytime
        search(main, root, "(2)");
        toggle.performClick();

        // Custom period: from 4.5 to 2.5 hours ago, any type.
        ((RadioButton) root.findViewById(R.id.radioAll)).setChecked(true);
        select(main, period, 9);
        assertEquals(View.VISIBLE, root.findViewById(R.id.llCustomPeriod).getVisibility());
        root.findViewById(R.id.txtCustomPeriodStartTime).performClick();
        // From −4.5 h to −2.5 h, any type, the window holds Bob's −4 h call and Alice's −3 h call.
        pick(main, now - 9 * HOUR / 2);
        root.findViewById(R.id.txtCustomPeriodEndTime).performClick();
        pick(main, now - 5 * HOUR / 2);
        // The end field shows the chosen time in the format from `CallLogUtils.createDateFormat`.
        assertEquals(CallLogUtils.createDateFormat().format(new Date(now - 5 * HOUR / 2)),
                text(root, R.id.txtCustomPeriodEndTime));
        search(main, root, "(2)");

        // Long press, Select all, Delete: gone from the store, the phone's log and the list.
        ListView results = root.findViewById(R.id.listResultsAdvSearch);
        View row = null;
        // Children without `llParentCallLogRaw` are skipped, and the loop stops at the first call
        // row.
        for (int i = 0; row == null; i++) {
            row = results.getChildAt(i).findViewById(R.id.llParentCallLogRaw);
        }
        row.performLongClick();
        AppRun.idle();
        AppRun.layOut(main);
        // Select all and Delete are found by their text in the window after the long press opened
        // the selection menu.
        withText(main.getWindow().getDecorView(), main.getString(R.string.select_all)).performClick();
        AppRun.layOut(main);
        withText(main.getWindow().getDecorView(), main.getString(R.string.delete)).performClick();
        AppRun.answer(main, true); // WRITE_CALL_LOG
        assertEquals("(0)", text(root, R.id.txtResultCountAdvSearch));
        // Both deleted calls are gone from the phone's log (5 → 3) and from the store.
        assertEquals(3, phoneCalls());
        assertEquals(3, CHMApp.getInstance().getComponent().getCallLogStore().getAllRecords().size());

        // Export the results of Anytime.
        toggle.performClick();
        select(main, period, 8);
        // Anytime now finds the three remaining calls: Alice's −5 h call, the −2 h missed call and
        // the 40-day-old call.
        search(main, root, "(3)");
        root.findViewById(R.id.imgBtnExportExcel).performClick(); // storage was granted at the start
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Exported to "));
        jxl.Workbook book = jxl.Workbook.getWorkbook(new java.io.File(toast.substring("Exported to ".length())));
        // The sheet holds four rows for the three results. Row index 2 carries Alice's number and
        // name in its first two columns.
        assertEquals(4, book.getSheet(0).getRows());
        assertEquals("+15550101", book.getSheet(0).getCell(0, 2).getContents());
        assertEquals("Alice Example", book.getSheet(0).getCell(1, 2).getContents());
    }
}
