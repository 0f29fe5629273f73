/*
 * Schedules a call log import from the phone 4000 ms after an outgoing call starts or the phone
 * state returns to idle. Both paths post the same task on a Handler: if keep-deleted is off it
 * cleans up first, then it imports, then it cleans up again.
 */
package com.pa.calllog.tracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.util.CallLogUtils;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Set by the injector at the start of every onReceive; the delayed tasks read it only when
     * they run, after onReceive has returned.
     */
    CallLogBackup callLogBackup;

    @Override public void onReceive(final Context context, Intent intent) {
        // Injection has to run before the posted tasks below read callLogBackup.
        CHMApp.getInstance().getComponent().inject(this);

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // A Handler made with no arguments posts to the looper of the thread running
            // onReceive, so the task runs later on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // With keep-deleted off, cleanUpLogs runs both before and after the import;
                    // with it on, only the cleanup after the import runs.
                    if (!CallLogUtils.isKeepDeletedEnabled(context)) {
                        callLogBackup.cleanUpLogs(context);
                    }
                    callLogBackup.importFromPhone(context);
                    callLogBackup.cleanUpLogs(context);
                }
            }, 4000);
            AppLogger.log("Outgoing Call");
        }
        // Only the idle state triggers the task; ringing and off-hook broadcasts do nothing here.
        // An intent with no extras or no state string throws a NullPointerException on this line.
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            && intent.getExtras().getString(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            AppLogger.log("Idle");
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    if (!CallLogUtils.isKeepDeletedEnabled(context)) {
                        callLogBackup.cleanUpLogs(context);
                    }
                    callLogBackup.importFromPhone(context);
                    callLogBackup.cleanUpLogs(context);
                }
            }, 4000);
        }
    }
}
