/*
 * Puts the WRITE_CALL_LOG runtime permission in front of the retention confirmation dialog. If the
 * permission is held, the confirmation shows at once. Otherwise a PendingDeleteRequest is kept in
 * a static field and either a rationale dialog is shown or the system is asked directly with
 * request code 12. The activity forwards every permission result to onPermissionResult, which acts
 * only on code 12: a grant replays the save path, and a denial shows the failure dialog.
 */
package com.pa.calllog.tracker.retention;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class LogDeletePermissions {

    private static final String[] requiredPermissions = { Manifest.permission.WRITE_CALL_LOG };
    /**
     * Shared by every RetentionActivity instance; it is set when a request starts and cleared when
     * a code-12 result arrives, and a grant only replays the save while it is non-null.
     */
    private static GrantableRequest pendingRequest;

    static void deleteLogsWithPermission(RetentionActivity activity, String summary) {
        if (PermissionUtils.hasSelfPermissions(activity, requiredPermissions)) {
            activity.showConfirmDialog(summary);
        } else {
            pendingRequest = new PendingDeleteRequest(activity, summary);
            // The rationale dialog's Allow button leads to proceed(), which makes the same system
            // request with code 12; Deny leads to cancel().
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, requiredPermissions)) {
                activity.showDeleteLogsRationale(pendingRequest);
            } else {
                // 12 must match the code checked in onPermissionResult and used in proceed().
                ActivityCompat.requestPermissions(activity, requiredPermissions, 12);
            }
        }
    }

    static void onPermissionResult(RetentionActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 12) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (pendingRequest != null) {
                    // The result may reach a new screen (after a rotation), so the screen that has
                    // it saves its own period again, which now goes on to the confirmation.
                    activity.onBackPressed();
                }
            } else {
                activity.showDeleteFailed();
            }
            // Cleared after both a grant and a denial, so a second code-12 result with nothing
            // pending does not replay the save.
            pendingRequest = null;
        }
    }

    private static final class PendingDeleteRequest implements GrantableRequest {

        /**
         * Held weakly because pendingRequest is static and can outlive the screen; each callback
         * returns quietly once the activity is gone.
         */
        private final WeakReference<RetentionActivity> activityRef;
        private final String summary;

        private PendingDeleteRequest(RetentionActivity activity, String summary) {
            this.activityRef = new WeakReference<>(activity);
            this.summary = summary;
        }

        @Override public void proceed() {
            RetentionActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, requiredPermissions, 12);
        }

        @Override public void cancel() {
            RetentionActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showDeleteFailed();
        }

        @Override public void grant() {
            RetentionActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showConfirmDialog(summary);
        }
    }
}
