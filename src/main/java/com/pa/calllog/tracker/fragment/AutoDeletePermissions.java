/*
 * Routes the result of permission request code 2 to AutoDeleteFragment: if the permissions are
 * granted, addNumber runs again, otherwise onWriteLogDenied runs; other codes are ignored.
 */
package com.pa.calllog.tracker.fragment;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class AutoDeletePermissions {
    private static final String[] permissions = new String[]{Manifest.permission.WRITE_CALL_LOG};

    static void handleRequestResult(AutoDeleteFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode != 2) return;

        if (PermissionUtils.verifyPermissions(grantResults)) {
            fragment.addNumber();
        } else {
            fragment.onWriteLogDenied();
        }
    }
}
