package com.pa.calllog.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.pa.calllog.tracker.device.CallLogProviderStandIn;
import com.pa.calllog.tracker.device.ContactsProviderStandIn;
import com.pa.calllog.tracker.device.SmsProviderStandIn;
import com.pa.calllog.tracker.gdpr.GDPRActivity;
import com.pa.calllog.tracker.gdpr.GDPRResultActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user does under Robolectric: the phone's providers as stand-ins, permissions
 * granted when asked, consent agreed to. Used by the tests and by README's start command.
 */
public final class AppRun {

    public static boolean print = false;

    /** The activities started here, each with its controller, to take it through stop and restart. */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the device's stand-in providers and keeps analytics in dry run. */
    public static void setUpDevice() {
        // The search index is a process-wide singleton; each test's app gets its own, as each start on a phone does.
        try {
            java.lang.reflect.Field index = com.pa.calllog.tracker.database.CallLogSearchIndex.class.getDeclaredField("instance");
            index.setAccessible(true);
            index.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, "call_log");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        GoogleAnalytics.getInstance(app()).setDryRun(true);
        Appodeal.shown.clear();
        controllers.clear();
    }

    public static void addCall(String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** Grants the permissions the activity asks for, one request after another, as a user taps Allow. */
    public static void grantRequests(Activity activity) throws Exception {
        idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest answered = null;
        while (shadowOf(activity).getLastRequestedPermission() != answered) {
            answered = shadowOf(activity).getLastRequestedPermission();
            say("Permission asked: " + String.join(", ", answered.requestedPermissions) + " -> Allow");
            answer(activity, true);
        }
    }

    /** Answers the activity's last permission request as the system does: Allow or Deny. */
    public static void answer(Activity activity, boolean allow) throws Exception {
        idle();
        // The system clears the pending flag before it answers; a request made while it is set is refused.
        java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(activity, false);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** From the launcher to the main screen; returns the main screen. */
    public static MainLogActivity start() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        show("Splash screen", splash);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        grantRequests(splash);
        splash.syncThread.join(20000);
        idle();
        Activity next = startNext(GDPRActivity.class);
        if (next != null) {
            show("Consent screen", next);
            next.findViewById(R.id.btnGdprAgree).performClick();
            Activity result = startNext(GDPRResultActivity.class);
            show("Consent result screen", result);
            result.findViewById(R.id.ll_button_close).performClick();
        }
        MainLogActivity main = (MainLogActivity) startNext(MainLogActivity.class);
        return main;
    }

    /** Builds the activity that the last one started, if it is of that class. */
    public static Activity startNext(Class<? extends Activity> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The activity leaves the screen (Home, another screen on top) as the system stops it. */
    public static void stop(Activity activity) {
        controllers.get(activity).pause().stop();
        idle();
    }

    /** The user comes back to the stopped activity. */
    public static void restart(Activity activity) {
        controllers.get(activity).restart().resume();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background loaders run on real threads). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Lays the window out at 1080x1920 so that lists have rows. */
    public static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** The texts a user sees in the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void show(String title, Activity activity) {
        say("== " + title + " ==\n" + texts(layOut(activity)));
    }

    public static void say(String text) {
        if (print) {
            System.out.println(text);
        }
    }

    public static void savePng(Activity activity, File file) throws Exception {
        View root = layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
