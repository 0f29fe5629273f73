/*
 * Drives SplashscreenActivity's four-step runtime permission chain, with request codes 0 to 3 that
 * index the permissions table. Each public requestXWithCheck enters requestWithCheck. That method
 * either moves on through onGranted at once, hands a SyncPermissionRequest to the activity's
 * rationale method, or asks the system through ActivityCompat. The system's answer comes back
 * through onRequestPermissionsResult only if the activity forwards it here. onGranted and onDenied
 * map a code back to the activity method for that step.
 */
package com.pa.calllog.tracker;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runtime permission chain of SplashscreenActivity: call log (code 0), contacts (1), phone state (2)
 * and storage (3). Each granted step calls the activity's next request method, which asks here for
 * the next permission.
 */
final class PermissionDispatcher {
    /**
     * The row index is the request code, and each row holds one permission; the table's length of
     * 4 bounds the codes that onRequestPermissionsResult accepts.
     */
    private static final String[][] permissions = {
        {"android.permission.READ_CALL_LOG"},
        {"android.permission.READ_CONTACTS"},
        {"android.permission.READ_PHONE_STATE"},
        {"android.permission.WRITE_EXTERNAL_STORAGE"}
    };

    static void requestCallLogPermissionWithCheck(SplashscreenActivity target) {
        requestWithCheck(target, 0);
    }

    static void requestContactsPermissionWithCheck(SplashscreenActivity target) {
        requestWithCheck(target, 1);
    }

    static void requestPhoneStatePermissionWithCheck(SplashscreenActivity target) {
        requestWithCheck(target, 2);
    }

    static void requestStoragePermissionWithCheck(SplashscreenActivity target) {
        requestWithCheck(target, 3);
    }

    /**
     * Granted already: the next step runs at once. A rationale due: the activity shows it and
     * answers through the request. Otherwise the system dialog is asked for.
     */
    private static void requestWithCheck(SplashscreenActivity target, int requestCode) {
        // hasSelfPermissions checks every permission in the row, and each row here has exactly
        // one.
        if (PermissionUtils.hasSelfPermissions(target, permissions[requestCode])) {
            onGranted(target, requestCode);
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions[requestCode])) {
            // The request keeps the code, so its proceed and cancel return to this same step.
            PermissionRequest request = new SyncPermissionRequest(target, requestCode);
            switch (requestCode) {
                case 0:
                    target.showCallLogRationale(request);
                    break;
                case 1:
                    target.showContactsRationale(request);
                    break;
                case 2:
                    target.showPhoneStateRationale(request);
                    break;
                // Code 3 falls to default, since the only callers pass 0 to 3.
                default:
                    target.showStorageRationale(request);
                    break;
            }
        } else {
            // The system dialog answers later through onRequestPermissionsResult with this same
            // code.
            ActivityCompat.requestPermissions(target, permissions[requestCode], requestCode);
        }
    }

    static void onRequestPermissionsResult(SplashscreenActivity target, int requestCode, int[] grantResults) {
        // Request codes other than 0 to 3 are ignored.
        if (requestCode < 0 || requestCode >= permissions.length) {
            return;
        }
        // verifyPermissions counts as granted only when every entry in grantResults is granted;
        // any refusal goes to onDenied.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            onGranted(target, requestCode);
        } else {
            onDenied(target, requestCode);
        }
    }

    /**
     * Maps a code to the activity's request method for that step; code 3 reaches
     * requestStoragePermission through default.
     */
    private static void onGranted(SplashscreenActivity target, int requestCode) {
        switch (requestCode) {
            case 0:
                target.requestCallLogPermission();
                break;
            case 1:
                target.requestContactsPermission();
                break;
            case 2:
                target.requestPhoneStatePermission();
                break;
            default:
                target.requestStoragePermission();
                break;
        }
    }

    /**
     * Handles a refusal, whether it comes from the system result or from a cancelled rationale.
     */
    private static void onDenied(SplashscreenActivity target, int requestCode) {
        switch (requestCode) {
            case 0:
                target.onCallLogPermissionDenied();
                break;
            case 1:
                target.onContactsPermissionDenied();
                break;
            case 2:
                target.onPhoneStatePermissionDenied();
                break;
            default:
                target.onStoragePermissionDenied();
                break;
        }
    }

    /**
     * Holds the activity weakly, as fragment.PermissionHelper's requests do.
     */
    private static final class SyncPermissionRequest implements PermissionRequest {
        /**
         * The activity is held weakly, so a request kept by the rationale UI does not keep a
         * destroyed activity alive; once the activity is collected, proceed and cancel both return
         * without doing anything.
         */
        private final WeakReference<SplashscreenActivity> targetRef;
        private final int requestCode;

        private SyncPermissionRequest(SplashscreenActivity target, int requestCode) {
            this.targetRef = new WeakReference<SplashscreenActivity>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            SplashscreenActivity target = targetRef.get();
            if (target == null) {
                return;
            }
            // Skips the rationale check and goes straight to the system dialog for the stored
            // code.
            ActivityCompat.requestPermissions(target, permissions[requestCode], requestCode);
        }

        @Override
        public void cancel() {
            SplashscreenActivity target = targetRef.get();
            if (target == null) {
                return;
            }
            // Cancelling the rationale is treated the same as a refusal of this step.
            onDenied(target, requestCode);
        }
    }
}
