/*
 * Opens the settings screen from the main screen's drawer and checks what its entries change
 * elsewhere. These are History's time format, the auto-backup file written on each start, and the
 * retention, rating, bug-report and privacy-policy entries. `tap` finds a preference row by key in
 * the framework `PreferenceFragment` list and clicks it. `historyTexts` waits for History's rows
 * and returns their text.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pa.calllog.tracker.fragment.PolicyDialogFragment;
import com.pa.calllog.tracker.popup.BugReportDialog;
import com.pa.calllog.tracker.retention.RetentionActivity;
import com.pa.calllog.tracker.util.BackupFiles;
import com.pa.calllog.tracker.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * The settings screen, opened from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Clicks the drawer entry and then uses `AppRun.startNext` to obtain the `SettingsActivity`
     * that the click started.
     */
    private static SettingsActivity openSettings(MainLogActivity main) {
        main.findViewById(R.id.txtNavItemSettings).performClick();
        return (SettingsActivity) AppRun.startNext(SettingsActivity.class);
    }

    /** Taps the settings row of the preference with that key. */
    private static void tap(SettingsActivity settings, String key) {
        // The settings screen hosts a framework `PreferenceFragment`, so it is found through
        // `getFragmentManager`, not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items that are not `Preference` objects, so each item is
            // type-checked before its key is compared.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppRun.idle();
                return;
            }
        }
        // An unknown key fails the test rather than tapping nothing.
        throw new AssertionError("no setting " + key);
    }

    private static String historyTexts(MainLogActivity main) throws Exception {
        ListView history = main.findViewById(android.R.id.list);
        assertTrue(AppRun.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > 1));
        AppRun.layOut(main);
        return AppRun.texts(history);
    }

    @Test
    public void twentyFourHourTimeChangesListTimes() throws Exception {
        AppRun.setUpDevice();
        // Yesterday at 21:30 gives a time whose 12-hour form "09:30 PM" and 24-hour form "21:30"
        // differ, so the switch is visible in the row text.
        Calendar call = Calendar.getInstance();
        call.add(Calendar.DAY_OF_MONTH, -1);
        call.set(Calendar.HOUR_OF_DAY, 21);
        call.set(Calendar.MINUTE, 30);
        AppRun.addCall("+15550101", CallLog.Calls.INCOMING_TYPE, call.getTimeInMillis(), 65);
        MainLogActivity main = AppRun.start();
        assertTrue(historyTexts(main).contains("09:30 PM"));

        SettingsActivity settings = openSettings(main);
        // The main screen is stopped while settings are open and restarted afterwards, so the list
        // must pick up the new format on its return.
        AppRun.stop(main);
        tap(settings, "pref_24_hour");
        // The preference defaults to false, so a single tap leaves it true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_24_hour", false));
        settings.finish();
        // Back on History, the rows show the new times.
        AppRun.restart(main);
        String shown = historyTexts(main);
        assertTrue(shown, shown.contains("21:30") && !shown.contains("PM"));
    }

    @Test
    public void autoBackupMergesSavedCallsUntilTurnedOff() throws Exception {
        AppRun.setUpDevice();
        AppRun.addCall("+15550101", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 7200_000L, 65);
        MainLogActivity main = AppRun.start();
        File backup = BackupFiles.getAutoBackupFile();
        assertTrue("auto backup is on by default", PreferencesUtils.isAutoBackupEnabled());
        // The start itself wrote the backup file, so the first call is already in it.
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("+15550101"));

        SettingsActivity settings = openSettings(main);
        tap(settings, "pref_auto_backup");
        assertFalse(PreferencesUtils.isAutoBackupEnabled());
        settings.finish();
        // Both screens are finished so that the next start runs from the splash screen again.
        main.finish();

        // A new call, saved by the next start's sync, stays out of the backup.
        AppRun.addCall("+15550102", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 3600_000L, 30);
        ConsentJobsTest.splashToNext(MainLogActivity.class);
        // Two records show that the sync still copied the new call into the store, even though the
        // backup file was left unchanged.
        assertEquals(2, CHMApp.getInstance().getComponent().getCallLogStore().getAllRecords().size());
        assertFalse(new String(Files.readAllBytes(backup.toPath())).contains("+15550102"));
    }

    @Test
    public void aboutEntriesOpenTheirScreens() throws Exception {
        AppRun.setUpDevice();
        SettingsActivity settings = openSettings(AppRun.start());

        tap(settings, "pref_retention_period");
        assertNotNull(AppRun.startNext(RetentionActivity.class));

        tap(settings, "rate_this_app");
        assertEquals("market://details?id=com.pa.calllog.tracker",
                shadowOf(AppRun.app()).getNextStartedActivity().getDataString());

        tap(settings, "report_bug");
        // With an empty description, Send opens a message dialog and leaves the report dialog
        // open.
        BugReportDialog report = (BugReportDialog) ShadowDialog.getLatestDialog();
        report.findViewById(R.id.btnSendMail).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.enter_desc),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.editBugDesc)).setText("Backup & restore shows 0% #2");
        report.findViewById(R.id.btnSendMail).performClick();
        assertFalse(report.isShowing());
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mail app splits the fields at "&" and then decodes each.
        String fields = mail.getData().getEncodedSchemeSpecificPart();
        String body = Uri.decode(fields.substring(fields.indexOf("&body=") + 6));
        // The body starts with the user's text and a newline, followed by device details that
        // include "Manufacturer : ".
        assertTrue(body, body.startsWith("Backup & restore shows 0% #2\n") && body.contains("Manufacturer : "));

        // Accept and then decline: each time the preference follows the button and the dialog
        // fragment is removed.
        for (boolean accept : new boolean[]{true, false}) {
            tap(settings, "privacy_policy");
            PolicyDialogFragment policy = (PolicyDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("policy");
            assertTrue(policy.getDialog().isShowing());
            policy.getDialog().findViewById(accept ? R.id.btnAcceptPolicy : R.id.btnDeclinePolicy).performClick();
            AppRun.idle();
            assertEquals(accept, PreferencesUtils.isPolicyAccepted());
            assertEquals(null, settings.getSupportFragmentManager().findFragmentByTag("policy"));
        }

        // The screen turns while the policy shows; Accept still answers.
        org.robolectric.android.controller.ActivityController<SettingsActivity> turned = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(turned.get(), "privacy_policy");
        // After recreation the dialog fragment is found again by its "policy" tag on the new
        // activity, and its Accept button must still store the answer.
        settings = turned.recreate().get();
        AppRun.idle();
        PolicyDialogFragment policy = (PolicyDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("policy");
        policy.getDialog().findViewById(R.id.btnAcceptPolicy).performClick();
        AppRun.idle();
        assertTrue(PreferencesUtils.isPolicyAccepted());
    }
}
