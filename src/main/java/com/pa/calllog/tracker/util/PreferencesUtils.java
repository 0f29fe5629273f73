package com.pa.calllog.tracker.util;

import android.preference.PreferenceManager;

import com.pa.calllog.tracker.CHMApp;

/**
 * Preferences utils
 *
 */
public class PreferencesUtils {

    /**
     * Checks settings
     * @return True if it is enabled
     */
    public static boolean isAutoBackupEnabled() {
        // Unset means enabled, while the other two flags default to off. All three read the app
        // instance's default preferences, so no context is needed.
        return PreferenceManager.getDefaultSharedPreferences(CHMApp.getInstance()).getBoolean("pref_auto_backup", true);
    }

    /**
     * Checks if it is pro customer
     * @return True if it is Pro
     */
    public static boolean isProCustomer() {
        return PreferenceManager.getDefaultSharedPreferences(CHMApp.getInstance()).getBoolean("pref_pro_customer", false);
    }

    /**
     * Checks if policy is accepted
     * @return True if it is accepted;
     */
    public static boolean isPolicyAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(CHMApp.getInstance()).getBoolean("pref_accept_policy", false);
    }
}
