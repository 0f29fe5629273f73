/*
 * Drives the app's start-up through Robolectric to check the consent flow. splashToNext runs the
 * splash screen's delayed work, grants its permission requests, waits for its sync thread and
 * returns the activity it opened. Both tests call AppRun.setUpDevice first and then build on that
 * helper. The first test refuses consent, closes the result screen and restarts, checking that the
 * refusal reaches the main screen both times. The second marks the device as outside the consent
 * region, so the splash skips the consent screen.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.pa.calllog.tracker.gdpr.GDPRActivity;
import com.pa.calllog.tracker.gdpr.GDPRResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The consent screen on the first start, and the start after it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentJobsTest {

    /** Runs the splash screen to its end; returns the screen it opened. */
    static Activity splashToNext(Class<? extends Activity> expected) throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Advances the main looper's clock by 1100 ms so tasks the splash posted with a delay run
        // before its permission requests are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppRun.grantRequests(splash);
        // The sync runs on its own thread; join caps the wait at 20 s, and the idle that follows
        // drains whatever that thread posted back to the main looper.
        splash.syncThread.join(20000);
        AppRun.idle();
        assertTrue(splash.isFinishing());
        return AppRun.startNext(expected);
    }

    @Test
    public void firstStartAsksConsentAndNextStartGoesToMain() throws Exception {
        AppRun.setUpDevice();
        Activity consent = splashToNext(GDPRActivity.class);
        assertNotNull("first start opens the consent screen", consent);
        consent.findViewById(R.id.btnGdprDisagree).performClick();
        assertTrue(consent.isFinishing());

        GDPRResultActivity result = (GDPRResultActivity) AppRun.startNext(GDPRResultActivity.class);
        assertEquals(result.getString(R.string.gdpr_disagree_text),
                ((TextView) result.findViewById(R.id.tv_text)).getText().toString());
        result.onBackPressed();
        assertFalse("back is ignored", result.isFinishing());
        result.findViewById(R.id.ll_button_close).performClick();
        assertTrue(result.isFinishing());
        MainLogActivity main = (MainLogActivity) AppRun.startNext(MainLogActivity.class);
        // The extra's default here is true, so reading false shows the main screen was started
        // with an explicit refusal.
        assertFalse(main.getIntent().getBooleanExtra("result_gdpr", true));

        // The next start: the stored choice, no consent screen.
        main.finish();
        // Restarting through the splash must skip the consent screen and pass on the stored
        // refusal.
        main = (MainLogActivity) splashToNext(MainLogActivity.class);
        assertNotNull("next start goes to the main screen", main);
        assertFalse(main.getIntent().getBooleanExtra("result_gdpr", true));
    }

    @Test
    public void outsideTheConsentRegionTheFirstStartGoesToMain() throws Exception {
        AppRun.setUpDevice();
        com.google.ads.consent.ConsentInformation.getInstance(AppRun.app()).setRequestLocationInEeaOrUnknown(false);
        MainLogActivity main = (MainLogActivity) splashToNext(MainLogActivity.class);
        assertNotNull("no consent is asked outside the region", main);
        // The default here is false, so true shows the consent result was set rather than left
        // out.
        assertTrue(main.getIntent().getBooleanExtra("result_gdpr", false));
    }
}
