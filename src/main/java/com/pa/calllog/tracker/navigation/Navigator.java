package com.pa.calllog.tracker.navigation;

/**
 * Screen changes that fragments ask their host activity for.
 */
public interface Navigator {

    void showCallerProfile(String number);

    void showCallLogFragment(String number, boolean editMode, long logId);
}
