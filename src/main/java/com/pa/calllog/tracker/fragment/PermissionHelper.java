/*
 * Gates two fragment actions behind runtime permissions: deleteSelected needs WRITE_CALL_LOG and
 * exportExcel needs WRITE_EXTERNAL_STORAGE. Each request method runs the action at once if the
 * permission is held. Otherwise it shows the fragment's rationale with a PermissionRequest
 * callback, or asks the system directly with request code 0 or 1. The fragment must forward its
 * permission result to onRequestPermissionsResult, which maps the same codes back to the action or
 * the denied handler. The codes therefore must match across the request methods, the inner classes
 * and the result switch.
 */
package com.pa.calllog.tracker.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    // Request code 0
    private static final String[] callLogPermissions = {"android.permission.WRITE_CALL_LOG"};

    // Request code 1
    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Checks in order: already granted runs the action, then rationale, then a direct request. A
     * denied request ends in onWriteLogDenied through the result callback.
     */
    static void requestCallLogPermissionWithCheck(AdvancedSearchFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(),
            callLogPermissions)) {
            target.deleteSelected();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, callLogPermissions)) {
            target.showWriteLogRationale(new CallLogPermissionRequest(target));
        } else {
            target.requestPermissions(callLogPermissions, 0);
        }
    }

    static void requestStoragePermissionWithCheck(AdvancedSearchFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(),
            storagePermissions)) {
            target.exportExcel();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
            target.showStorageRationale(new StoragePermissionRequest(target));
        } else {
            target.requestPermissions(storagePermissions, 1);
        }
    }

    /**
     * Codes other than 0 and 1 fall to default and are ignored, so results from the fragment's
     * other permission requests pass through untouched.
     */
    static void onRequestPermissionsResult(AdvancedSearchFragment target, int requestCode,
            int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.deleteSelected();
                } else {
                    target.onWriteLogDenied();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.exportExcel();
                } else {
                    target.onStorageDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly so a pending rationale does not keep it alive. If the fragment has
     * been collected, proceed and cancel do nothing.
     */
    private static final class CallLogPermissionRequest implements PermissionRequest {
        private final WeakReference<AdvancedSearchFragment> targetRef;

        private CallLogPermissionRequest(AdvancedSearchFragment target) {
            this.targetRef = new WeakReference<AdvancedSearchFragment>(target);
        }

        @Override
        public void proceed() {
            AdvancedSearchFragment target = targetRef.get();
            if (target == null) {
                return;
            }
            // Reissues the system request with code 0, so the answer comes back through case 0 of
            // onRequestPermissionsResult.
            target.requestPermissions(callLogPermissions, 0);
        }

        @Override
        public void cancel() {
            AdvancedSearchFragment target = targetRef.get();
            if (target == null) {
                return;
            }
            target.onWriteLogDenied();
        }
    }

    /**
     * Mirror of CallLogPermissionRequest for storage. Here proceed uses code 1 and cancel calls
     * onStorageDenied.
     */
    private static final class StoragePermissionRequest implements PermissionRequest {
        private final WeakReference<AdvancedSearchFragment> targetRef;

        private StoragePermissionRequest(AdvancedSearchFragment target) {
            this.targetRef = new WeakReference<AdvancedSearchFragment>(target);
        }

        @Override
        public void proceed() {
            AdvancedSearchFragment target = targetRef.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(storagePermissions, 1);
        }

        @Override
        public void cancel() {
            AdvancedSearchFragment target = targetRef.get();
            if (target == null) {
                return;
            }
            target.onStorageDenied();
        }
    }
}
