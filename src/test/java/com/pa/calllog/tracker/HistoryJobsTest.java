/*
 * Exercises the History screens end to end. Each test starts from the phone that phone() sets up,
 * launches the app through AppRun, taps views and answers permission prompts and dialogs. It then
 * checks three places that must agree: the rows in the list, the app's CallLogStore and the
 * phone's own call log. The static helpers below find a tab's ListView among the child fragments,
 * count call rows by skipping disabled header positions, find rows among laid-out children, and
 * drive dialogs, the contextual bar and started intents. List checks poll through AppRun.waitFor
 * rather than asserting once.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.fragment.CallLogFragment;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.service.ContactSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/** The History jobs, run as a user runs them on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;
    /** 2026-03-12 19:00 local time; the calls fall on three days. */
    static final long NOW = new java.util.GregorianCalendar(2026, 2, 12, 19, 0).getTimeInMillis();
    /**
     * Only ALICE gets a contact in phone(), so the other two numbers show without a contact, which
     * the row menu tests rely on.
     */
    static final String ALICE = "+15550101", BOB = "+15550102", CAROL = "+15550103";

    @Before
    public void phone() {
        AppRun.setUpDevice();
        AppRun.addContact("Alice Example", ALICE);
        // Four calls on three days: ALICE incoming two days back (65 s), BOB outgoing one day back
        // (130 s), CAROL missed an hour back, and ALICE outgoing at NOW (10 s). That gives tab
        // counts of 4 for All, 2 for Outgoing, 1 for Incoming and 1 for Missed, plus three day
        // headers in the All list.
        AppRun.addCall(ALICE, Calls.INCOMING_TYPE, NOW - 2 * DAY, 65);
        AppRun.addCall(BOB, Calls.OUTGOING_TYPE, NOW - DAY, 130);
        AppRun.addCall(CAROL, Calls.MISSED_TYPE, NOW - 3600_000L, 0);
        AppRun.addCall(ALICE, Calls.OUTGOING_TYPE, NOW, 10);
    }

    @Test
    public void firstSyncImportsThePhoneLogAndTheContacts() throws Exception {
        ContentValues cached = new ContentValues();
        cached.put(Calls.CACHED_NAME, "Alice Cached");
        // Only the 65-second call matches the selection, so only the oldest call gets a cached
        // name, and the import must carry it into its record.
        AppRun.app().getContentResolver().update(Calls.CONTENT_URI, cached, Calls.DURATION + " = 65", null);
        assertNotNull(AppRun.start());
        CallLogStore store = store();
        List<CallLogRecord> calls = store.getAllRecords();
        assertEquals(4, calls.size());
        // getAllRecords returns newest first, so index 3 is the oldest call: ALICE's incoming one,
        // two days before NOW.
        CallLogRecord first = calls.get(3);
        assertEquals(ALICE, first.getNumber());
        assertEquals("Alice Cached", first.getCachedName());
        assertEquals(CallLogRecord.CallType.CALL_INCOMING, first.getCallType());
        assertEquals(NOW - 2 * DAY, first.getDate().getTime());
        assertEquals(65, first.getDuration());
        assertEquals(1, store.getContactCount());
        // The preference is false once the first sync is done; the splash reads it to hide the
        // first-sync text, as the second start below checks.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppRun.app()).getBoolean("pref_first_sync", true));

        // A second start imports only what is newer than the newest stored call.
        store.deleteRecord(calls.get(3).getId());
        AppRun.addCall(BOB, Calls.INCOMING_TYPE, NOW + 60_000L, 20);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.txtFirstSyncSplash).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        splash.syncThread.join(20000);
        // The three kept records plus the one new call make 4, and the new call sorts first at
        // index 0.
        assertEquals(4, store.getAllRecords().size());
        assertEquals(NOW + 60_000L, store.getAllRecords().get(0).getDate().getTime());
    }

    @Test
    public void deniedCallLogPermissionClosesTheApp() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // On a first start, before pref_first_sync is set, the splash shows the first-sync text.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.txtFirstSyncSplash).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Refusing the call-log permission leads to a dialog whose positive button finishes the
        // splash.
        AppRun.answer(splash, false);
        assertEquals(AppRun.app().getString(R.string.perm_denied_finish), message(ShadowAlertDialog.getLatestAlertDialog()));
        yes();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void historyTabsListAndSearch() throws Exception {
        MainLogActivity main = AppRun.start();
        ViewPager pager = main.findViewById(R.id.pagerCallLogs);
        String[] titles = {"All", "Outgoing", "Incoming", "Missed"};
        // Expected call rows per tab, from the four calls made in phone().
        int[] calls = {4, 2, 1, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            ListView list = list(main, i);
            int count = calls[i];
            // Polls until the tab's adapter is set and holds that many call rows.
            assertTrue(titles[i], AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == count));
        }
        // newest first, one header a day
        ListView all = list(main, 0);
        // layOut measures and lays out the window so the ListView has child rows to read.
        AppRun.layOut(main);
        // Four call rows plus one header for each of the three days with calls: 4 + 3 = 7 adapter
        // positions.
        assertEquals(4 + 3, all.getAdapter().getCount());
        String shown = AppRun.texts(all);
        // The newest day's header comes first, then the contact's name and ALICE's number. CAROL's
        // and BOB's calls each come before the header of the day before theirs, which checks both
        // the newest-first order and the grouping by day.
        assertTrue(shown, shown.startsWith("Mar 12, 2026\nAlice Example\n" + ALICE)
                && shown.indexOf(CAROL) < shown.indexOf("Mar 11, 2026") && shown.indexOf(BOB) < shown.indexOf("Mar 10, 2026"));
        View newest = row(main, all, ALICE);
        assertEquals("Alice Example", text(newest, R.id.txtCallerName));
        // The name and the number type come from the contact added in phone(); the 10-second call
        // shows as "10s", and the time uses a 12-hour clock with AM/PM.
        assertEquals("Mobile", text(newest, R.id.txtNumberType));
        assertEquals("10s", text(newest, R.id.txtCallDuration));
        assertEquals("Mar 12 07:00 PM", text(newest, R.id.txtCallTime));

        // The toolbar's search filters the tab by name or number as the user types.
        SearchView search = (SearchView) menu(main).findItem(R.id.menu_search).getActionView();
        // Setting the query without submitting filters as the user types; "alice" matches the
        // contact name regardless of case, so both of ALICE's calls remain.
        search.setQuery("alice", false);
        assertTrue(AppRun.waitFor(() -> rows(all) == 2));
        // Part of a number matches as a substring: "0102" occurs only in BOB's number, which
        // leaves one row.
        search.setQuery("0102", false);
        assertTrue(AppRun.waitFor(() -> rows(all) == 1 && AppRun.texts(all).contains(BOB)));

        // The dialer button: no dialer says so; a dialer opens.
        main.findViewById(R.id.imgBtnDialer).performClick();
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.operation_not_available)));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a resolver for ACTION_DIAL makes the same tap start the dial intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        main.findViewById(R.id.imgBtnDialer).performClick();
        assertNotNull(next(Intent.ACTION_DIAL));
    }

    @Test
    public void deleteSelectedRemovesOnlyThoseCalls() throws Exception {
        MainLogActivity main = AppRun.start();
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));
        // A long press starts selection mode with BOB's call selected.
        row(main, all, BOB).performLongClick();
        // a tap on the call box selects too, and places no call
        tap(main, row(main, all, CAROL).findViewById(R.id.relCallDetails));
        tapBar(main, R.id.menu_delete);
        // The deletion waits on WRITE_CALL_LOG; granting it removes the two selected calls from
        // both the store and the phone log.
        assertEquals(android.Manifest.permission.WRITE_CALL_LOG, lastRequest(main));
        AppRun.answer(main, true);
        assertTrue(AppRun.waitFor(() -> rows(all) == 2));
        assertEquals(2, store().getAllRecords().size());
        // Only ALICE's two calls remain in the phone log.
        assertEquals(2, phoneCalls(null));
        assertEquals(2, phoneCalls(ALICE));
    }

    @Test
    public void deleteAllAfterConfirmationAndRationale() throws Exception {
        MainLogActivity main = AppRun.start();
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));
        // Refused: nothing is deleted and the list stays.
        row(main, all, BOB).performLongClick();
        tapBar(main, R.id.menu_delete_all);
        // Delete all asks for confirmation first; confirming requests the write permission, and
        // refusing it shows delete_failed.
        assertEquals(main.getString(R.string.delete_all_confirm), message(ShadowAlertDialog.getLatestAlertDialog()));
        yes();
        AppRun.answer(main, false);
        assertEquals(main.getString(R.string.delete_failed), message(ShadowAlertDialog.getLatestAlertDialog()));
        // After the refusal the list stays visible and still holds all four call rows.
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(4, rows(all));

        row(main, all, BOB).performLongClick();
        tapBar(main, R.id.menu_delete_all);
        // The rationale flag is set before confirming because the permission check runs when the
        // confirmation is accepted; the app then shows its own explanation, and confirming that
        // leads on to the request.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_CALL_LOG, true);
        yes();
        assertEquals(main.getString(R.string.perm_write_log_delete), message(ShadowAlertDialog.getLatestAlertDialog()));
        yes();
        AppRun.answer(main, true);
        // The store and the phone log are both emptied, and the empty list stays visible.
        assertEquals(0, store().getAllRecords().size());
        assertEquals(0, phoneCalls(null));
        assertTrue(AppRun.waitFor(() -> rows(all) == 0 && all.getVisibility() == View.VISIBLE));
    }

    @Test
    public void rowMenuDeleteRemovesTheNumbersCallsOrSaysItFailed() throws Exception {
        MainLogActivity main = AppRun.start();
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));
        ListPopupWindow popup = popup(main, all, ALICE);
        // The row menu's first entry is Delete; refusing the permission it asks for shows
        // delete_failed and leaves the phone log with its four calls.
        assertEquals("Delete", popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        AppRun.answer(main, false);
        assertEquals(main.getString(R.string.delete_failed), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(5 - 1, phoneCalls(null));

        // On the second try the grant is followed by a dialog whose confirmation deletes both of
        // ALICE's calls, leaving BOB's and CAROL's: two rows, two records, two phone calls.
        popup(main, all, ALICE).performItemClick(0);
        AppRun.answer(main, true);
        yes();
        assertTrue(AppRun.waitFor(() -> rows(all) == 2));
        assertEquals(2, store().getAllRecords().size());
        assertEquals(0, phoneCalls(ALICE));
        assertEquals(2, phoneCalls(null));
    }

    @Test
    public void rowActionsCallMessageProfileAndMenu() throws Exception {
        MainLogActivity main = AppRun.start();
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));
        row(main, all, BOB).findViewById(R.id.imgBtnCall).performClick();
        // The call button asks for CALL_PHONE first; once granted, it starts ACTION_CALL with a
        // tel URI for BOB's number.
        assertEquals(android.Manifest.permission.CALL_PHONE, lastRequest(main));
        AppRun.answer(main, true);
        assertEquals("tel:" + BOB, next(Intent.ACTION_CALL).getDataString());
        row(main, all, BOB).findViewById(R.id.imgBtnMessage).performClick();
        // The message button opens ACTION_SENDTO with an smsto URI, with no permission answer in
        // between.
        assertEquals("smsto:" + BOB, next(Intent.ACTION_SENDTO).getDataString());

        ListPopupWindow menu = popup(main, all, BOB);
        // Position 4 depends on whether the number has a contact: for BOB it inserts a contact
        // with the number as the phone extra, and for ALICE it views the contact under the
        // contacts URI.
        assertEquals("Add to contacts", menu.getListView().getAdapter().getItem(4));
        menu.performItemClick(4);
        assertEquals(BOB, next(Intent.ACTION_INSERT_OR_EDIT).getStringExtra(ContactsContract.Intents.Insert.PHONE));
        popup(main, all, ALICE).performItemClick(4);
        assertTrue(next(Intent.ACTION_VIEW).getDataString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString()));
        // Position 2 places the call; CALL_PHONE was granted above, so no answer is needed here.
        popup(main, all, BOB).performItemClick(2);
        assertEquals("tel:" + BOB, next(Intent.ACTION_CALL).getDataString());

        // Edit: the missed call made incoming; back on History the tabs show it so.
        popup(main, all, CAROL).performItemClick(1);
        AppRun.idle();
        View form = shown(main).getView();
        form.findViewById(R.id.radioIncoming).performClick();
        form.findViewById(R.id.btnAddFakeCall).performClick();
        // Answers any permission request the save made.
        AppRun.grantRequests(main);
        main.onBackPressed();
        // After going back, the tabs must show the change: Incoming now holds 2 rows and Missed
        // none.
        AppRun.idle();
        ListView incoming = list(main, 2);
        assertTrue(AppRun.waitFor(() -> rows(incoming) == 2 && rows(list(main, 3)) == 0));
    }

    @Test
    public void exportWritesTheListedCallsToXls() throws Exception {
        MainLogActivity main = AppRun.start();
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));
        // the splash asked for storage; the user has taken it back since
        shadowOf(AppRun.app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(main).performIdentifierAction(R.id.menu_export_excel, 0);
        AppRun.answer(main, false);
        assertEquals(main.getString(R.string.export_error_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

        ((SearchView) menu(main).findItem(R.id.menu_search).getActionView()).setQuery(ALICE, false);
        // Filtering to ALICE's number leaves two rows, and export must write only the listed
        // calls.
        assertTrue(AppRun.waitFor(() -> rows(all) == 2));
        menu(main).performIdentifierAction(R.id.menu_export_excel, 0);
        AppRun.answer(main, true);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Exported to "));
        // "Exported to " is 12 characters long, so substring(12) is the file path.
        Sheet sheet = Workbook.getWorkbook(new File(toast.substring(12))).getSheet(0);
        // One header row plus two call rows make 3. Column 0 holds the number, 1 the name, 2 the
        // type and 4 the duration. Rows run newest first, so row 1 is the outgoing call and row 2
        // the incoming one, whose 65 seconds read "1m 5s".
        assertEquals(3, sheet.getRows());
        assertEquals(ALICE, sheet.getCell(0, 1).getContents());
        assertEquals("Alice Example", sheet.getCell(1, 1).getContents());
        assertEquals("Outgoing", sheet.getCell(2, 1).getContents());
        assertEquals("Incoming", sheet.getCell(2, 2).getContents());
        assertEquals("1m 5s", sheet.getCell(4, 2).getContents());
    }

    @Test
    public void afterACallHiddenNumbersAreCleanedAndNewCallsImported() throws Exception {
        CallLogStore store = store();
        // CAROL's number is hidden and pref_keep_deleted is off, so once a call ends, its calls
        // must leave the phone log and never reach the store.
        store.addHiddenNumber(CAROL, 0, "Carol", 0);
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("pref_keep_deleted", false).commit();
        // The receiver reacts to the idle phone state; right after the broadcast the store is
        // still empty, so the work runs later.
        AppRun.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AppRun.idle();
        assertEquals(0, store.getAllRecords().size());
        // Advancing the clock 4 s runs that later work: CAROL's call is deleted from the phone log
        // and the other three are imported.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, phoneCalls(CAROL));
        assertEquals(3, phoneCalls(null));
        assertEquals(3, store.getAllRecords().size());
        assertTrue(store.getRecordsByNumber(CAROL).isEmpty());
    }

    @Test
    public void historyReloadsOnAContactChangeAndAnImportedCall() throws Exception {
        MainLogActivity main = AppRun.start();
        // Starting the app starts ContactSyncService; the test builds the service itself from that
        // intent so it can destroy it later.
        Intent service = shadowOf(AppRun.app()).getNextStartedService();
        assertEquals(ContactSyncService.class.getName(), service.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<ContactSyncService> sync =
                Robolectric.buildService(ContactSyncService.class, service).create().startCommand(0, 1);
        ListView all = list(main, 0);
        assertTrue(AppRun.waitFor(() -> all.getAdapter() != null && rows(all) == 4));

        ContentValues renamed = new ContentValues();
        renamed.put(Phone.DISPLAY_NAME, "Alice Renamed");
        // The rename of the contact's phone rows must reach the list while the service runs; each
        // poll lays the window out again so that newly bound rows are read.
        AppRun.app().getContentResolver().update(Phone.CONTENT_URI, renamed, null, null);
        assertTrue(AppRun.waitFor(() -> {
            AppRun.layOut(main);
            return AppRun.texts(all).contains("Alice Renamed");
        }));
        // once the service is gone, contact changes are no longer synced
        sync.destroy();
        renamed.put(Phone.DISPLAY_NAME, "Alice Third");
        AppRun.app().getContentResolver().update(Phone.CONTENT_URI, renamed, null, null);
        // After destroy the rename is not synced: a text search for the new name gets null, the
        // store's answer when nothing matches.
        assertNull(store().queryRecordsCursor(null, "Alice Third", 0, 0));

        // A call ends: CallReceiver's sync imports it and the list shows it.
        AppRun.addCall(BOB, Calls.INCOMING_TYPE, NOW + 60_000L, 20);
        // The idle broadcast plus 4 s of clock run the import of the new call, and the list grows
        // to five rows.
        AppRun.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AppRun.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(AppRun.waitFor(() -> rows(all) == 5));
    }

    /**
     * The app component's store, the same one the screens read.
     */
    static CallLogStore store() {
        return CHMApp.getInstance().getComponent().getCallLogStore();
    }

    /** Calls in the phone's call log, all or of one number. */
    static int phoneCalls(String number) {
        // A null number counts the whole log; otherwise the number is bound as a parameter and
        // matched exactly.
        try (Cursor c = AppRun.app().getContentResolver().query(Calls.CONTENT_URI, null,
                number == null ? null : Calls.NUMBER + " = ?", number == null ? null : new String[]{number}, null)) {
            return c.getCount();
        }
    }

    /**
     * The fragment now in the main frame; the History tabs are its child fragments.
     */
    static Fragment shown(MainLogActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    static ListView list(MainLogActivity main, int tab) {
        return fragment(main, tab).getListView();
    }

    static CallLogFragment fragment(MainLogActivity main, int tab) {
        for (Fragment f : shown(main).getChildFragmentManager().getFragments()) {
            // Tabs are told apart by their "param1" argument, their index in the pager; a missing
            // tab fails the test at once.
            if (f instanceof CallLogFragment && f.getArguments().getInt("param1") == tab) {
                return (CallLogFragment) f;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** Call rows the list's adapter holds (headers left out). */
    static int rows(ListView list) {
        int rows = 0;
        // Headers are disabled positions, so counting enabled ones counts calls: with the data
        // from phone(), 7 positions give 4.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows += list.getAdapter().isEnabled(i) ? 1 : 0;
        }
        return rows;
    }

    /** The first row on screen that shows the number. */
    static View row(Activity main, ListView list, String number) {
        // Lays out first, then searches only the attached children, so a row scrolled off screen
        // is not found; children without a number view are skipped.
        AppRun.layOut(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.txtCallerNumber) != null && number.equals(text(row, R.id.txtCallerNumber))) {
                return row;
            }
        }
        throw new AssertionError("no row of " + number + " in\n" + AppRun.texts(list));
    }

    /** A finger's tap near the bottom edge of the view, dispatched through the window. */
    static void tap(Activity main, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the view's top-left corner in window coordinates; x is the
        // view's horizontal centre and y is two pixels above its bottom edge, so the touch lands
        // inside the view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() - 2;
        View root = main.getWindow().getDecorView();
        // Both events share the down time, and the up comes 50 ms after it, which makes a short
        // tap rather than a long press.
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListPopupWindow popup(Activity main, ListView list, String number) {
        // A plain click on a row opens its popup menu; the latest popup Robolectric tracked is
        // returned.
        row(main, list, number).performClick();
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }

    static Menu menu(Activity main) {
        // Idling first lets pending main-looper work finish before the toolbar's menu is read.
        AppRun.idle();
        return ((Toolbar) main.findViewById(R.id.toolbarMain)).getMenu();
    }

    /** Taps an item of the contextual bar that a long press opened: on the bar, or in its overflow menu. */
    static void tapBar(MainLogActivity main, int id) {
        // The item sits either on the bar itself or in its overflow menu, and both places are
        // tried in that order.
        View bar = AppRun.layOut(main).findViewById(androidx.appcompat.R.id.action_mode_bar);
        if (bar.findViewById(id) != null) {
            bar.findViewById(id).performClick();
            AppRun.idle();
            return;
        }
        java.util.ArrayList<View> more = new java.util.ArrayList<>();
        // The overflow button is found by appcompat's content description for it.
        bar.findViewsWithText(more, main.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        AppRun.idle();
        // The overflow opens its list in a separate window, so every window root is searched for a
        // list holding a MenuItem with the id.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            ListView list = ToolsJobsTest.findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                    list.performItemClick(null, i, 0);
                    AppRun.idle();
                    return;
                }
            }
        }
        // Neither the bar nor its overflow held the item.
        throw new AssertionError("no bar item " + id);
    }

    static String message(android.app.AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps the positive button of the latest dialog. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    static String lastRequest(Activity activity) {
        // The first permission of the most recent request.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    /** The next activity started with that action; fails when none was. */
    static Intent next(String action) {
        Intent intent = shadowOf(AppRun.app()).getNextStartedActivity();
        // Intents are consumed while searching, so those with other actions before the match are
        // dropped and later calls cannot find them.
        while (intent != null && !action.equals(intent.getAction())) {
            intent = shadowOf(AppRun.app()).getNextStartedActivity();
        }
        assertNotNull(action, intent);
        return intent;
    }
}
