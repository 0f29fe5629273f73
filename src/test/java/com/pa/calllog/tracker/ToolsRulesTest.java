/*
 * Robolectric tests that run the app's tools through the AppRun and ToolsJobsTest helpers. One
 * test writes a backup with CallLogBackup and reads it back, and the result must match the store
 * record by record. Others check that a missed fake call, with its number picked from contacts, is
 * stored with a duration of 58 s, and that fake calls and hidden numbers are refused for a denied
 * permission, an empty number, an invalid number or a duplicate. The last checks that
 * BackupFiles.listBackups keeps only calls.acl. Each test starts with AppRun.setUpDevice; the
 * screen tests start MainLogActivity and open section 3 (fake call) or 5 (hidden numbers).
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;

import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.util.BackupFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules under fake call, backup and hidden numbers: the backup's round trip, the missed call's
 * 58 s, the number checks and which files count as backups.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

    /**
     * Builds a record from plain values; the date is given in milliseconds and wrapped in a Date.
     */
    static CallLogRecord record(long id, String number, int type, long date, long duration, String name,
                                String label, String numberType, boolean isNew) {
        CallLogRecord e = new CallLogRecord();
        e.setId(id);
        e.setNumber(number);
        e.setType(type);
        e.setDate(new Date(date));
        e.setDuration(duration);
        e.setName(name);
        e.setNumberLabel(label);
        e.setNumberType(numberType);
        e.setNew(isNew);
        return e;
    }

    /**
     * Joins the id, ToolsJobsTest.storeCall's text and the new flag with "|", so two records
     * compare equal only when all three agree.
     */
    static String fields(CallLogRecord e) {
        return e.getId() + "|" + ToolsJobsTest.storeCall(e) + "|" + e.isNew();
    }

    @Test
    public void aBackupReadBackGivesTheSameCallsFieldByField() throws Exception {
        AppRun.setUpDevice();
        CHMApp app = CHMApp.getInstance();
        // The three calls cover a name with a quote, an ampersand and angle brackets; a call with
        // a null name, label and number type; and a missed call lasting 0 s. The new flag is true
        // on one and false on the others.
        app.getComponent().getCallLogStore().saveRecords(Arrays.asList(
                record(7, "+15550101", CallLog.Calls.INCOMING_TYPE, 1765791000000L, 65, "O'Neil & <Sons>", "Work", "Mobile", true),
                record(8, "5550102", CallLog.Calls.OUTGOING_TYPE, 1765792000000L, 130, null, null, null, false),
                record(9, "+15550103", CallLog.Calls.MISSED_TYPE, 1765793000000L, 0, "Cara", "Home line", "Home", false)));
        CallLogBackup backup = new CallLogBackup(app.getComponent().getCallLogStore(), app);
        backup.backup();
        // Keeps the last file that listBackups gives whose name starts with "backup_"; if there is
        // none, written stays null.
        File written = null;
        for (File f : BackupFiles.listBackups()) {
            if (f.getName().startsWith("backup_")) {
                written = f;
            }
        }
        List<String> expected = new ArrayList<>();
        for (CallLogRecord e : app.getComponent().getCallLogStore().getAllRecords()) {
            expected.add(fields(e));
        }
        List<String> read = new ArrayList<>();
        for (CallLogRecord e : backup.readBackup(written)) {
            read.add(fields(e));
        }
        // The store is expected to list the newest call first: id 9 has the latest date
        // (1765793000000), so it comes before ids 8 and 7.
        assertEquals("9|+15550103 3 1765793000000 0 Cara Home line Home|false", expected.get(0));
        assertEquals(3, expected.size());
        // Comparing whole lists checks the order of the records as well as each field.
        assertEquals(expected, read);
    }

    @Test
    public void aMissedFakeCallLasts58Seconds() throws Exception {
        AppRun.setUpDevice();
        AppRun.addContact("Dan Example", "+15550105");
        MainLogActivity main = AppRun.start();
        View form = ToolsJobsTest.openSection(main, 3).getView();
        // The number comes from the contacts button's picker; the duration stays at its 0:30.
        ToolsJobsTest.tap(form, R.id.imgBtnContacts);
        // The contacts button must start a picker for a result on Phone.CONTENT_URI. The reply
        // then names row 1, the contact that addContact inserted.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_URI, pick.getData());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        // Lets the work posted by the result run before the name field is read.
        AppRun.idle();
        assertEquals("Dan Example", ((EditText) form.findViewById(R.id.editCallerNameFake)).getText().toString());
        ToolsJobsTest.tap(form, R.id.radioMissed);
        ToolsJobsTest.tap(form, R.id.btnAddFakeCall);
        AppRun.grantRequests(main);
        List<String> calls = ToolsJobsTest.phoneCalls();
        assertEquals(1, calls.size());
        // In the stored text the fields are separated by spaces. Type 3 is a missed call, and " 58
        // " is the duration, which replaces the form's 0:30 for a missed call.
        assertTrue(calls.get(0), calls.get(0).startsWith("+15550105 3 ") && calls.get(0).contains(" 58 "));
        assertEquals(58, ToolsJobsTest.store().getAllRecords().get(0).getDuration());
    }

    @Test
    public void aFakeCallIsRefusedWithoutPermissionOrAValidNumber() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        View form = ToolsJobsTest.openSection(main, 3).getView();
        ((EditText) form.findViewById(R.id.txtCallerNumberFake)).setText("+15550106");
        ToolsJobsTest.tap(form, R.id.btnAddFakeCall);
        // Denies the permission request, so the fake call fails with fake_failed.
        AppRun.answer(main, false);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.fake_failed)));
        ((EditText) form.findViewById(R.id.txtCallerNumberFake)).setText("");
        // With the permission granted, an empty number is refused with enter_number.
        ToolsJobsTest.tap(form, R.id.btnAddFakeCall);
        AppRun.grantRequests(main);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.enter_number)));
        ((EditText) form.findViewById(R.id.txtCallerNumberFake)).setText("*21#");
        // "*21#" contains symbols and is refused with invalid_number.
        ToolsJobsTest.tap(form, R.id.btnAddFakeCall);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.invalid_number)));
        // phoneCalls is expected to give a single empty string when the device call log has no
        // rows, so none of the three tries wrote a call.
        assertEquals(Collections.singletonList(""), ToolsJobsTest.phoneCalls());
        assertTrue(ToolsJobsTest.store().getAllRecords().isEmpty());
    }

    @Test
    public void aHiddenNumberMustBeGivenValidAndNew() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        View screen = ToolsJobsTest.openSection(main, 5).getView();
        EditText input = screen.findViewById(R.id.editContactAutoDelete);
        ToolsJobsTest.tap(screen, R.id.btnAddAutoDelete);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.enter_number)));
        input.setText("*21#");
        ToolsJobsTest.tap(screen, R.id.btnAddAutoDelete);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.invalid_number)));
        // "555-0106" is accepted and stored as "5550106" (see the last assertion), so the next
        // entry, "5550106", counts as a duplicate.
        input.setText("555-0106");
        ToolsJobsTest.tap(screen, R.id.btnAddAutoDelete);
        input.setText("5550106");
        ToolsJobsTest.tap(screen, R.id.btnAddAutoDelete);
        assertTrue(ToolsJobsTest.dialog(android.content.DialogInterface.BUTTON_POSITIVE).contains("Please check whether already added."));
        assertEquals(Collections.singletonList("5550106"), ToolsJobsTest.store().getHiddenNumbers());
    }

    @Test
    public void onlyAclFilesAreBackups() throws Exception {
        AppRun.setUpDevice();
        File folder = new File(Environment.getExternalStorageDirectory(), BackupFiles.APP_FOLDER);
        // A directory named folder.acl shows that a name ending in .acl is not enough. mkdirs also
        // creates the app folder itself.
        assertTrue(new File(folder, "folder.acl").mkdirs());
        for (String name : new String[]{"calls.acl", "notes.txt", "calls.acl.bak", "acl"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        File[] listed = BackupFiles.listBackups();
        // Of the .acl directory, the text file, the .acl.bak file and the file named "acl", none
        // may be listed.
        assertArrayEquals(new File[]{new File(folder, "calls.acl")}, listed);
    }
}
