/*
 * Tests the retention policy from three sides: the `RetentionActivity` screen that edits it, the
 * start and cleaner that delete calls by it, and `RetentionPresenter` fed with bad periods. The
 * helpers build policies, render them as "MODE UNIT PERIOD" text, and list call numbers from both
 * the phone's call log and the app's `CallLogStore`. This lets each deletion be checked in both
 * places. Each test begins with `AppRun.setUpDevice`, and stored policies are saved before the
 * code that reads them runs.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.RetentionPolicy;
import com.pa.calllog.tracker.retention.RetentionActivity;
import com.pa.calllog.tracker.retention.RetentionContract;
import com.pa.calllog.tracker.retention.RetentionPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The retention policy: its screen, and the next start that applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class RetentionJobsTest {

    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    /**
     * Reaches the store through the app's component, the same object that the activities under
     * test receive.
     */
    private static CallLogStore store() {
        return CHMApp.getInstance().getComponent().getCallLogStore();
    }

    private static RetentionPolicy policy(RetentionPolicy.DeleteMode mode, RetentionPolicy.RetentionUnit unit, int period) {
        RetentionPolicy policy = new RetentionPolicy();
        policy.setDeleteMode(mode);
        policy.setRetentionUnit(unit);
        policy.setPeriod(period);
        return policy;
    }

    /**
     * Joins the enum names and the period, for example DELETE_OLD, DAYS and 10 give "DELETE_OLD
     * DAYS 10", so a whole policy is checked with one string comparison.
     */
    private static String policyText(RetentionPolicy policy) {
        return policy.getDeleteMode() + " " + policy.getRetentionUnit() + " " + policy.getPeriod();
    }

    /** The numbers in the phone's call log, newest first. */
    private static List<String> phoneNumbers() {
        List<String> numbers = new ArrayList<>();
        // Only the number column is read, sorted by date descending, so the list can be compared
        // directly with the newest-first expectations.
        try (Cursor c = AppRun.app().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DATE + " DESC")) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }

    private static List<String> storeNumbers() {
        List<String> numbers = new ArrayList<>();
        // Keeps the order `getAllRecords` returns; the assertions expect it to be newest first,
        // the same as `phoneNumbers`.
        store().getAllRecords().forEach(record -> numbers.add(record.getNumber()));
        return numbers;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog has been dismissed, so a closed dialog never matches a
        // message. It expects that some dialog has been shown before it is called.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void screenChecksAndSavesThePolicy() throws Exception {
        AppRun.setUpDevice();
        // Saved before the activity is built, so the screen loads this policy when it is created.
        store().saveRetentionPolicy(policy(RetentionPolicy.DeleteMode.DELETE_OLD, RetentionPolicy.RetentionUnit.LOGS, 30));
        org.robolectric.android.controller.ActivityController<RetentionActivity> controller = Robolectric.buildActivity(RetentionActivity.class).setup();
        RetentionActivity screen = controller.get();
        EditText period = screen.findViewById(R.id.editRetentionPeriod);
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButtonLimitedRetention)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioRetentionLogs)).isChecked());
        assertEquals("30", period.getText().toString());

        // Choosing full retention disables the period field and clears it; switching back to
        // limited leaves the field empty, which the next steps depend on.
        screen.findViewById(R.id.radioButtonFullRetention).performClick();
        assertFalse(period.isEnabled());
        assertEquals("", period.getText().toString());
        screen.findViewById(R.id.radioButtonLimitedRetention).performClick();
        assertTrue(period.isEnabled() && screen.findViewById(R.id.radioRetentionDays).isEnabled());

        String warning = screen.getString(R.string.retention_period_warning);
        // With limited retention and an empty period, back shows the warning instead of leaving.
        screen.onBackPressed();
        assertEquals(warning, dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // A zero period is refused the same way through the toolbar's home item, and the screen
        // stays open.
        period.setText("0");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(warning, dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(screen.isFinishing());

        period.setText("10");
        screen.findViewById(R.id.radioRetentionDays).performClick();
        screen.onBackPressed();
        // A valid period does not save at once; it first asks for `WRITE_CALL_LOG`.
        assertEquals(Manifest.permission.WRITE_CALL_LOG, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The screen turns while the permission is asked; the answer reaches the new screen.
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The request code is taken from the old instance before recreation, and the grant is
        // delivered to the new instance. This checks that the pending save survives the
        // configuration change.
        screen = controller.recreate().get();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        // A result of 0 is `PackageManager.PERMISSION_GRANTED`.
        screen.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_CALL_LOG}, new int[]{0});
        AppRun.idle();
        assertEquals("App will keep only last 10 days of data. Older logs will be automatically deleted.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(screen.isFinishing());
        // Nothing is saved until the confirmation dialog's positive button is pressed.
        assertEquals("DELETE_OLD DAYS 10", policyText(store().getRetentionPolicy()));

        screen = Robolectric.buildActivity(RetentionActivity.class).setup().get();
        assertEquals("10", ((EditText) screen.findViewById(R.id.editRetentionPeriod)).getText().toString());
        screen.findViewById(R.id.radioButtonFullRetention).performClick();
        screen.onBackPressed();
        assertTrue("keep forever saves at once", screen.isFinishing());
        // Keep forever stores period 0 and leaves the unit at DAYS.
        assertEquals("KEEP_FOREVER DAYS 0", policyText(store().getRetentionPolicy()));
    }

    @Test
    public void nextStartDeletesCallsOlderThanTheDays() throws Exception {
        AppRun.setUpDevice();
        long now = System.currentTimeMillis();
        AppRun.addCall("+15550101", CallLog.Calls.INCOMING_TYPE, now - DAY, 60);
        AppRun.addCall("+15550102", CallLog.Calls.OUTGOING_TYPE, now - 6 * DAY, 60);
        AppRun.addCall("+15550103", CallLog.Calls.MISSED_TYPE, now - 8 * DAY, 0);
        AppRun.addCall("+15550104", CallLog.Calls.INCOMING_TYPE, now - 40 * DAY, 60);
        store().saveRetentionPolicy(policy(RetentionPolicy.DeleteMode.DELETE_OLD, RetentionPolicy.RetentionUnit.DAYS, 7));
        AppRun.start();
        assertEquals("[+15550101, +15550102]", storeNumbers().toString());
        assertEquals("[+15550101, +15550102]", phoneNumbers().toString());
    }

    @Test
    public void cleanerKeepsTheNewestLogs() throws Exception {
        AppRun.setUpDevice();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 4; i++) {
            AppRun.addCall("+1555010" + i, CallLog.Calls.INCOMING_TYPE, now - i * DAY, 60);
        }
        // The cleaner and the sync as the app joins them for the splash screen.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).get();
        // The splash activity is only built, never created, and its fields are injected by hand.
        // The backup and the cleaner therefore run without the splash screen's own start flow.
        CHMApp.getInstance().getComponent().inject(splash);
        splash.callLogBackup.initialize(AppRun.app());
        // The policy is saved after the sync has copied all four calls into the store, so the
        // cleaner has four calls to trim down to the two newest (1 and 2 days old).
        store().saveRetentionPolicy(policy(RetentionPolicy.DeleteMode.DELETE_OLD, RetentionPolicy.RetentionUnit.LOGS, 2));
        splash.callLogCleaner.clean();
        assertEquals("[+15550101, +15550102]", storeNumbers().toString());
        assertEquals("[+15550101, +15550102]", phoneNumbers().toString());
    }

    @Test
    public void noStoredPolicyKeepsEveryCall() {
        AppRun.setUpDevice();
        assertEquals("none stored", "KEEP_FOREVER DAYS 0", policyText(store().getRetentionPolicy()));
    }

    @Test
    public void presenterRefusesAZeroOrNonNumericLimitedPeriod() {
        AppRun.setUpDevice();
        StringBuilder calls = new StringBuilder();
        // A recording view: each callback the presenter makes appends a word to `calls`, so the
        // sequence of reactions is checked as one string.
        RetentionContract.RetentionView view = new RetentionContract.RetentionView() {
            public void onComplete() { }
            public void showPolicy(RetentionPolicy policy) { }
            public void setRetentionLimitEnabled(boolean enabled) { }
            // Word index 5 of the confirmation text is the period; in "App will keep only last 10
            // days…" the words count App(0) … last(4), 10(5).
            public void deleteLogs(String period) { calls.append("confirm:").append(period.split(" ")[5]).append(' '); }
            public void showPeriodError(String period) { calls.append("error "); }
            public void closeScreen() { calls.append("close "); }
        };
        RetentionPresenter presenter = new RetentionPresenter(view);
        // In the default keep-forever mode an empty period needs no check and the screen closes.
        presenter.savePeriod("");
        assertEquals("keep forever needs no period", "close ", calls.toString());
        presenter.setDeleteMode(RetentionPolicy.DeleteMode.DELETE_OLD);
        // Each of these inputs is refused with an error: an empty period, zero, text and a value
        // beyond the int range. Only "12" reaches the confirmation.
        for (String period : new String[]{"", "0", "abc", "99999999999", "12"}) {
            presenter.savePeriod(period);
        }
        assertEquals("close error error error error confirm:12 ", calls.toString());
    }
}
