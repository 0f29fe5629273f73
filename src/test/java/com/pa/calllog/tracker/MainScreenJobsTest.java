/*
 * Drives the main screen through Robolectric as a user would: it opens every drawer section,
 * checks the back key and the up arrow of a detail screen, and counts the ads recorded in
 * `Appodeal.shown`. `shown` reads the fragment in `frameContainer`, `pick` taps a drawer row, and
 * `highlighted` compares a row's background with the selection colour. Each test calls
 * `AppRun.setUpDevice` before `AppRun.start`, so the device data exists before the activity first
 * reads it.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appodeal.ads.Appodeal;
import com.pa.calllog.tracker.fragment.AdvancedSearchFragment;
import com.pa.calllog.tracker.fragment.AutoDeleteFragment;
import com.pa.calllog.tracker.fragment.BackupRestoreFragment;
import com.pa.calllog.tracker.fragment.CallerProfileFragment;
import com.pa.calllog.tracker.fragment.FakeCallFragment;
import com.pa.calllog.tracker.fragment.LogsPagerFragment;
import com.pa.calllog.tracker.fragment.StatisticsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The main screen: its drawer, back, the ads stand-in, the rating prompt and detail screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Returns whatever fragment currently fills `frameContainer`, or null when none has been
     * added, so callers can check the section type with `instanceof`.
     */
    static Fragment shown(MainLogActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /**
     * Builds a fresh row view from the adapter instead of finding an on-screen child, so this
     * works whether or not the list has been laid out. It then idles so that the fragment
     * transaction started by the click has finished before the caller inspects the screen.
     */
    static void pick(MainLogActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listNavDrawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, 0);
        AppRun.idle();
    }

    /**
     * Inflates the row again from the adapter, so the colour reflects the selection state the
     * adapter holds now. It assumes each row's background is a `ColorDrawable`.
     */
    private static boolean highlighted(MainLogActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listNavDrawer);
        ColorDrawable background = (ColorDrawable) drawer.getAdapter().getView(position, null, drawer).getBackground();
        return background.getColor() == main.getResources().getColor(R.color.selected_raw_bg);
    }

    @Test
    public void drawerListsSectionsAndOpensThem() throws Exception {
        AppRun.setUpDevice();
        // AppRate keeps the context of its first use in a static; it is set up anew for this app.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so null is passed as the target object.
        singleton.set(null, null);
        MainLogActivity main = AppRun.start();
        assertTrue("consent agreed", main.getIntent().getBooleanExtra("result_gdpr", false));
        // `Appodeal.shown` keeps the ad types in the order they were shown; right after the start
        // it holds only the banner.
        assertEquals("banner at start", Collections.singletonList(Appodeal.BANNER_VIEW), Appodeal.shown);
        assertEquals("launch counted by the rating prompt", 1, main.getSharedPreferences("android_rate_pref_file", 0)
                .getInt("android_rate_launch_times", 0));

        ListView drawer = main.findViewById(R.id.listNavDrawer);
        String[] titles = {"History", "Advanced search", "Statistics", "Fake call", "Backup & restore", "Hide calls"};
        Class<?>[] sections = {LogsPagerFragment.class, AdvancedSearchFragment.class, StatisticsFragment.class,
                FakeCallFragment.class, BackupRestoreFragment.class, AutoDeleteFragment.class};
        // Six rows in all; row 0, History, is the one the start opens, so it is the only one
        // highlighted at first.
        assertEquals(6, drawer.getAdapter().getCount());
        assertTrue(highlighted(main, 0));
        for (int i = 0; i < 6; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.txtNavItemName)).getText().toString());
            assertNotNull(((ImageButton) row.findViewById(R.id.imgNavIcon)).getDrawable());
        }
        // Starts at 1 because History is already shown. Each section is opened from History and
        // then left with back, so every pass checks the same return path and the move of the
        // highlight back to row 0.
        for (int i = 1; i < 6; i++) {
            pick(main, i);
            assertTrue(titles[i], sections[i].isInstance(shown(main)));
            assertTrue(highlighted(main, i) && !highlighted(main, 0));
            main.onBackPressed();
            AppRun.idle();
            assertTrue("back returns to History", shown(main) instanceof LogsPagerFragment);
            assertTrue(highlighted(main, 0));
        }

        // A long press on the phone image in the drawer header opens the same fragment as the
        // sixth row.
        main.findViewById(R.id.imgNavDrawerPhone).performLongClick();
        AppRun.idle();
        assertTrue(shown(main) instanceof AutoDeleteFragment);

        // Empties Robolectric's queue of started intents, so the next read returns the settings
        // intent rather than one left over from the start.
        shadowOf(AppRun.app()).clearNextStartedActivities();
        main.findViewById(R.id.txtNavItemSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.txtNavItemRateApp).performClick();
        Intent store = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.pa.calllog.tracker", store.getDataString());
        // A phone with no store app.
        shadowOf(AppRun.app()).checkActivities(true);
        main.findViewById(R.id.txtNavItemRateApp).performClick();
        assertEquals("Couldn't launch Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailScreenLocksDrawerAndUpGoesBack() throws Exception {
        AppRun.setUpDevice();
        // One incoming call from an hour ago, lasting 65 seconds.
        AppRun.addCall("+15550101", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3600_000L, 65);
        MainLogActivity main = AppRun.start();
        ListView history = main.findViewById(android.R.id.list);
        // More than one row is awaited, because the list holds the call plus its date header.
        assertTrue(AppRun.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > 1));
        // Lays the list out so its rows exist as child views; `findViewById` then returns the
        // photo of the only call row.
        AppRun.layOut(main);
        View photo = history.findViewById(R.id.imgCallerPic);
        photo.performClick();
        AppRun.idle();
        assertTrue(shown(main) instanceof CallerProfileFragment);
        assertDetail(main);
    }

    /** The detail screen shown locks the drawer; its up arrow returns to History and unlocks it. */
    private static void assertDetail(MainLogActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        Toolbar toolbar = main.findViewById(R.id.toolbarMain);
        // `Toolbar` exposes no getter for its navigation button, so its children are searched for
        // the `ImageButton` that holds the navigation icon. The drawables are compared by
        // identity.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                up = child;
            }
        }
        assertNotNull("up arrow shown", up);
        up.performClick();
        AppRun.idle();
        assertTrue(shown(main) instanceof LogsPagerFragment);
        // Leaving the detail screen must restore the swipe-open drawer, not just change the
        // fragment.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void interstitialOnSecondAndEveryFifthNavigation() throws Exception {
        AppRun.setUpDevice();
        MainLogActivity main = AppRun.start();
        // The start opened History: navigation 1.
        StringBuilder shownAt = new StringBuilder();
        // Numbering counts the start as navigation 1. Even navigations pick Statistics (row 2) and
        // odd ones pick History (row 0), so each tap changes the section. The expected
        // interstitials fall on 2, then every fifth: 2, 7 (2+5) and 12 (7+5).
        for (int navigation = 2; navigation <= 13; navigation++) {
            // The count is taken before each tap, so only an interstitial added by that tap is
            // credited to it.
            int before = Collections.frequency(Appodeal.shown, Appodeal.INTERSTITIAL);
            pick(main, navigation % 2 == 0 ? 2 : 0);
            if (Collections.frequency(Appodeal.shown, Appodeal.INTERSTITIAL) > before) {
                shownAt.append(navigation).append(' ');
            }
        }
        assertEquals("2 7 12 ", shownAt.toString());
    }
}
