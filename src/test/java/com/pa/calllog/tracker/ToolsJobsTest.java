/*
 * Runs the fake call, backup and restore, and hidden numbers tools end to end, by tapping the
 * activity's drawer, forms, pickers, dialogs and popups much as a user would. Each test sets the
 * device up before starting `MainLogActivity`, and any phone calls or contacts are added before
 * that start. Results are checked in three places: the phone's call log (read through the content
 * resolver), the app's store, and the files in the backup folder. `phoneCalls` and `storeCall`
 * write a call in the same seven-field layout, so rows from either source can be compared as
 * strings. Work that runs off the main thread is awaited with `AppRun.waitFor` before its results
 * are read.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.util.BackupFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Fake call, backup and restore, and hidden numbers, run from the drawer as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    /** The phone's call log rows: number, type, date, duration, name, label, number type. */
    static List<String> phoneCalls() {
        // Rows come sorted by date, with the seven columns split by spaces and each row ended by a
        // newline; a null column shows as "null". An empty log gives a list holding one empty
        // string, because splitting "" yields [""].
        StringBuilder out = new StringBuilder();
        try (Cursor c = AppRun.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE},
                null, null, CallLog.Calls.DATE)) {
            while (c.moveToNext()) {
                // After columns 0 to 5 a space follows; after the seventh column a newline ends
                // the row.
                for (int i = 0; i < 7; i++) {
                    out.append(c.getString(i)).append(i < 6 ? " " : "\n");
                }
            }
        }
        return Arrays.asList(out.toString().split("\n"));
    }

    /**
     * Uses the same field order and separators as phoneCalls, so a stored record and a phone row
     * can be compared as strings.
     */
    static String storeCall(CallLogRecord e) {
        return e.getNumber() + " " + e.getCallType().getValue() + " " + e.getDate().getTime() + " " + e.getDuration()
                + " " + e.getName() + " " + e.getNumberLabel() + " " + e.getNumberType();
    }

    static CallLogStore store() {
        return CHMApp.getInstance().getComponent().getCallLogStore();
    }

    static Fragment openSection(MainLogActivity main, int position) {
        // The drawer's item click is simulated with a null view; idling then lets the fragment
        // transaction finish before the fragment in frameContainer is read.
        ListView nav = main.findViewById(R.id.listNavDrawer);
        nav.performItemClick(null, position, 0);
        AppRun.idle();
        return shown(main);
    }

    static Fragment shown(MainLogActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /** The texts of the dialog on top, then taps its button (BUTTON_POSITIVE etc.) if one is given. */
    static String dialog(int button) {
        // Fails the test if no dialog has been shown yet; the texts are read before any tap.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        String text = AppRun.texts(d.getWindow().getDecorView());
        if (button != 0) {
            // Only AppCompat and platform AlertDialogs are handled; any other dialog type fails
            // the cast.
            Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(button)
                    : ((android.app.AlertDialog) d).getButton(button);
            b.performClick();
            AppRun.idle();
        }
        return text;
    }

    /** Taps the first row of the contacts popup that typing opened. */
    static void pickFromPopup(MainLogActivity main) {
        // The popup is its own window rather than part of the activity's views, so every view
        // tracked by Robolectric's window manager is searched, and it is picked out by the class
        // name of its adapter.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            ListView list = findList(root);
            if (list != null && list.getAdapter() != null && list.getAdapter().getClass().getName().contains("ContactPopup")) {
                list.performItemClick(null, 0, 0);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no contacts popup");
    }

    /**
     * Depth-first search that returns the first ListView found under the view, or null if there is
     * none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        AppRun.idle();
    }

    @Test
    public void fakeCallIsAddedToThePhoneLogTheStoreAndTheIndex() throws Exception {
        AppRun.setUpDevice();
        AppRun.addContact("Alice Example", "+15550101");
        MainLogActivity main = AppRun.start();
        // Drawer position 3 opens the fake call form.
        View form = openSection(main, 3).getView();

        ((EditText) form.findViewById(R.id.editCallerNameFake)).setText("Alic");
        pickFromPopup(main);
        assertEquals("+15550101", ((TextView) form.findViewById(R.id.txtCallerNumberFake)).getText().toString());
        assertEquals("Alice Example", ((EditText) form.findViewById(R.id.editCallerNameFake)).getText().toString());
        tap(form, R.id.radioOutgoing);

        // The duration picker's lists are tapped at minutes position 2 and seconds position 5,
        // which the form shows as "2:05" and which is saved as 125 s.
        tap(form, R.id.relDurationFake);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("durationPicker")).getView();
        ((ListView) picker.findViewById(R.id.listDurationMins)).performItemClick(null, 2, 0);
        ((ListView) picker.findViewById(R.id.listDurationSecs)).performItemClick(null, 5, 0);
        tap(picker, R.id.btnOK);
        assertEquals("2:05", ((TextView) form.findViewById(R.id.txtCallDurationFake)).getText().toString());

        tap(form, R.id.relCallTimeFake);
        View dateTime = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("datePicker")).getView();
        ((DatePicker) dateTime.findViewById(R.id.datePicker)).updateDate(2026, Calendar.MARCH, 4);
        // The same dialog takes two OKs: the first one after the date, the second one after the
        // time.
        tap(dateTime, R.id.btnOK);
        ((TimePicker) dateTime.findViewById(R.id.timePicker)).setHour(9);
        ((TimePicker) dateTime.findViewById(R.id.timePicker)).setMinute(15);
        tap(dateTime, R.id.btnOK);
        assertEquals("Mar 04 09:15 AM", ((TextView) form.findViewById(R.id.txtCallTimeFake)).getText().toString());

        // A number typed over the picked one is what Add checks and saves.
        EditText number = form.findViewById(R.id.txtCallerNumberFake);
        // "*#" is not a valid number; the permission requests that Add raises are granted before
        // the error dialog is read and dismissed.
        number.setText("*#");
        tap(form, R.id.btnAddFakeCall);
        AppRun.grantRequests(main);
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.invalid_number)));
        // The spaces are removed when saving: the phone row starts with "+15550101" and type 2,
        // which is outgoing after the radio tap above.
        number.setText("+1 555 0101");
        tap(form, R.id.btnAddFakeCall);
        assertTrue(dialog(0).contains(main.getString(R.string.fake_success)));
        List<String> calls = phoneCalls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("+15550101 2 "));
        assertTrue(calls.get(0), calls.get(0).contains(" 125 "));
        List<CallLogRecord> stored = store().getAllRecords();
        assertEquals(1, stored.size());
        assertEquals(125, stored.get(0).getDuration());
        // The separate "virtualdb" database keeps each call's contact name under its number in
        // call_log_virtual, and that is where the picked name is checked.
        SQLiteDatabase index = SQLiteDatabase.openDatabase(main.getDatabasePath("virtualdb").getPath(), null, 0);
        try (Cursor c = index.rawQuery("SELECT NAME FROM call_log_virtual WHERE LOG_NUMBER = ?", new String[]{"+15550101"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Alice Example", c.getString(0));
        }
        index.close();

        // A History row's Edit opens the form on that call; Add replaces it.
        long id = stored.get(0).getId();
        main.showCallLogFragment("+15550101", true, id);
        AppRun.idle();
        form = shown(main).getView();
        assertEquals("2:05", ((TextView) form.findViewById(R.id.txtCallDurationFake)).getText().toString());
        tap(form, R.id.radioIncoming);
        tap(form, R.id.btnAddFakeCall);
        calls = phoneCalls();
        // There is still one row in both the phone log and the store, now of type 1, so the edit
        // replaced the call rather than adding a second one.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("+15550101 1 "));
        stored = store().getAllRecords();
        assertEquals(1, stored.size());
        assertEquals(CallLogRecord.CallType.CALL_INCOMING, stored.get(0).getCallType());
    }

    @Test
    public void backupIsTakenListedRestoredAndDeleted() throws Exception {
        AppRun.setUpDevice();
        // Inserted straight into the phone's log with a cached label and number type, so the test
        // can show that these fields survive a round trip through a backup.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+15550102");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.DATE, 1765791000000L);
        call.put(CallLog.Calls.DURATION, 65);
        call.put(CallLog.Calls.CACHED_NAME, "Bob Example");
        call.put(CallLog.Calls.CACHED_NUMBER_LABEL, "Work line");
        call.put(CallLog.Calls.CACHED_NUMBER_TYPE, "3");
        AppRun.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        AppRun.addCall("+15550103", CallLog.Calls.MISSED_TYPE, 1765792000000L, 0);
        MainLogActivity main = AppRun.start();
        List<String> before = phoneCalls();
        File folder = BackupFiles.getAppFolder();
        File old = new File(folder, "older.acl");
        assertTrue(old.createNewFile());
        // Dated one day (86,400,000 ms) back, so it sorts after the backups made during the test.
        old.setLastModified(System.currentTimeMillis() - 86400000L);

        View screen = openSection(main, 4).getView();
        ListView list = screen.findViewById(R.id.listBackups);
        tap(screen, R.id.btnTakeBackup);
        // auto_backup.acl (Auto backup is on) was written at the start.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        AppRun.layOut(main);
        String rows = AppRun.texts(list);
        // The rows are newest first: the backup just taken, then auto_backup, then older. A date
        // follows, written as two digits, a capitalised three-letter month, a comma and a
        // four-digit year.
        assertTrue(rows, rows.matches("(?s)backup_.*auto_backup\n.*older\n\\d\\d [A-Z][a-z]{2}, \\d{4} .*"));

        // The phone's log and the store lose the calls; the backup brings them back.
        AppRun.app().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        store().deleteAllRecords();
        // Row 0 is the newest backup, the one taken above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.restore_confirm)));
        // The restore asks for WRITE_CALL_LOG only after the confirmation, and off the main
        // thread, so the test waits for that request before granting it.
        assertTrue(AppRun.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null && Arrays.asList(
                shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.WRITE_CALL_LOG)));
        AppRun.grantRequests(main);
        assertEquals(before, phoneCalls());
        List<CallLogRecord> stored = store().getAllRecords();
        assertEquals(2, stored.size());
        // Index 1 is the inserted outgoing call; its name, label and number type come back
        // unchanged.
        assertEquals("+15550102 2 1765791000000 65 Bob Example Work line 3", storeCall(stored.get(1)));

        // Row 2 is older.acl; after the delete is confirmed the file is gone and two rows remain.
        list.getChildAt(2).findViewById(R.id.imgDeleteBackup).performClick();
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.delete_confirm)));
        assertFalse(old.exists());
        assertEquals(2, list.getAdapter().getCount());

        // The menu's search of storage finds .acl files anywhere under external storage.
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "Download/old/saved.acl");
        elsewhere.getParentFile().mkdirs();
        assertTrue(elsewhere.createNewFile());
        // The .txt file sits beside saved.acl, and the count of 3 below shows that only the .acl
        // file is listed.
        assertTrue(new File(elsewhere.getParentFile(), "notes.txt").createNewFile());
        shadowOf(main).clickMenuItem(R.id.menu_search_sdcard);
        // The search runs off the main thread: the list changes only when it ends.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
        AppRun.layOut(main);
        assertTrue(AppRun.texts(list).contains("saved\n"));
    }

    @Test
    public void twoHundredBackupsOfThreeTimesAreListedNewestFirst() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        File folder = BackupFiles.getAppFolder();
        for (int i = 0; i < 200; i++) {
            assertTrue(new File(folder, "copy" + i + ".acl").createNewFile());
        }
        // Copied together, they share three times, scrambled in the order the folder lists them.
        java.util.Random random = new java.util.Random(1);
        for (File f : folder.listFiles()) {
            f.setLastModified(1765791000000L + random.nextInt(3) * 1000L);
        }
        AdapterView<?> list = openSection(main, 4).getView().findViewById(R.id.listBackups);
        assertEquals(200, list.getAdapter().getCount());
        // Every neighbouring pair must be non-increasing in lastModified, which holds only if all
        // 200 files are ordered newest first.
        for (int i = 1; i < 200; i++) {
            assertTrue(((File) list.getAdapter().getItem(i - 1)).lastModified() >= ((File) list.getAdapter().getItem(i)).lastModified());
        }
    }

    @Test
    public void anIndentedBackupIsRestored() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        File folder = BackupFiles.getAppFolder();
        // Laid out as README shows the format.
        java.nio.file.Files.write(new File(folder, "indented.acl").toPath(), ("<CallLogDocument>\n  <CallLog _id=\"12\">\n"
                + "    <name>Alice Example</name>\n    <date>1765791000000</date>\n    <duration>65</duration>\n"
                + "    <new>true</new>\n    <number>+15550101</number>\n    <type>1</type>\n  </CallLog>\n</CallLogDocument>\n").getBytes());
        ListView list = openSection(main, 4).getView().findViewById(R.id.listBackups);
        list.performItemClick(null, 0, 0);
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null && Arrays.asList(
                shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.WRITE_CALL_LOG)));
        AppRun.grantRequests(main);
        // The XML gives no label or number type, so those columns stay null; the name, date,
        // duration and type 1 come from the elements.
        assertEquals(Arrays.asList("+15550101 1 1765791000000 65 Alice Example null null"), phoneCalls());
        assertEquals(1, store().getAllRecords().size());
    }

    @Test
    public void noBackupsSaySoAndWithoutStorageTakeBackupIsOff() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        // No call, so no auto backup: the folder is empty.
        AppRun.layOut(main);
        // With no call in the log no auto backup is written, so the list shows the no-backup text.
        assertTrue(AppRun.texts(openSection(main, 4).getView()).contains(main.getString(R.string.no_backup)));
        main.onBackPressed();
        AppRun.idle();
        // Storage permission is denied before the section is opened again; the prompt is then
        // answered with false, and the section turns off Take backup and sets no adapter on the
        // list.
        shadowOf(AppRun.app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View screen = openSection(main, 4).getView();
        AppRun.answer(main, false);
        assertFalse(screen.findViewById(R.id.btnTakeBackup).isEnabled());
        assertEquals(null, ((ListView) screen.findViewById(R.id.listBackups)).getAdapter());
    }

    @Test
    public void hiddenNumbersAreAddedListedRemovedAndTheScreenHides() throws Exception {
        AppRun.setUpDevice();
        AppRun.addContact("Carol Example", "+15550104");
        AppRun.addContact("Dave Example", "+15550105");
        MainLogActivity main = AppRun.start();
        // A long click on the drawer's phone image opens the hidden numbers screen.
        main.findViewById(R.id.imgNavDrawerPhone).performLongClick();
        AppRun.idle();
        View screen = shown(main).getView();
        EditText input = screen.findViewById(R.id.editContactAutoDelete);
        ListView list = screen.findViewById(R.id.listAutoDeleteContacts);

        input.setText("Caro");
        pickFromPopup(main);
        assertEquals("+15550104", input.getText().toString());
        tap(screen, R.id.btnAddAutoDelete);
        // A typed number with punctuation is stored as its digits only, "5550107777".
        input.setText("(555) 010-7777");
        tap(screen, R.id.btnAddAutoDelete);
        // A typed number that a contact matches (its popup shows) is added as typed.
        input.setText("+15550105");
        tap(screen, R.id.btnAddAutoDelete);
        // The store returns the numbers in this order, and the tests below rely on rows 0 and 1
        // following it.
        assertEquals(Arrays.asList("+15550104", "+15550105", "5550107777"), store().getHiddenNumbers());
        AppRun.layOut(main);
        // Row 0 shows the contact name, number and label of the picked contact; the Remove text is
        // stripped before comparing.
        assertEquals("Carol Example\n+15550104\nMobile\n", AppRun.texts(list.getChildAt(0)).replace(main.getString(R.string.remove) + "\n", ""));

        list.getChildAt(1).findViewById(R.id.txtRemoveAutoDelete).performClick();
        assertEquals(Arrays.asList("+15550104", "5550107777"), store().getHiddenNumbers());

        Toolbar toolbar = main.findViewById(R.id.toolbarMain);
        // The keep toggle is flipped first; turning on hiding asks for confirmation, and that
        // dialog is accepted.
        toolbar.getMenu().performIdentifierAction(R.id.menu_keep_delete_calls, 0);
        toolbar.getMenu().performIdentifierAction(R.id.menu_hide_auto_delete, 0);
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.hide_alert)));

        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.linearDrawer));
        AppRun.idle();
        AppRun.layOut(main);
        String[] sections = main.getResources().getStringArray(R.array.navigation_items);
        String drawer = AppRun.texts(main.findViewById(R.id.listNavDrawer));
        // Once hiding is on, the open drawer lists section 4 but not section 5.
        assertTrue(drawer, drawer.contains(sections[4]) && !drawer.contains(sections[5]));
        // A new start: the drawer lacks the section, the phone image still opens it, both toggles kept.
        MainLogActivity again = Robolectric.buildActivity(MainLogActivity.class).setup().get();
        AppRun.idle();
        ListView nav = again.findViewById(R.id.listNavDrawer);
        assertEquals(5, nav.getAdapter().getCount());
        again.findViewById(R.id.imgNavDrawerPhone).performLongClick();
        AppRun.idle();
        again.invalidateOptionsMenu();
        AppRun.idle();
        toolbar = again.findViewById(R.id.toolbarMain);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_keep_delete_calls).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_hide_auto_delete).isChecked());
    }
}
