/*
 * Sends debug and error messages to Android's log under one fixed tag, so all of the app's output
 * can be filtered by it.
 */
package com.pa.calllog.tracker.base;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class AppLogger {

    private static final String TAG = "CallLogTracker";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
