/*
 * Gates restoring a backup on WRITE_CALL_LOG. restoreWithPermission restores at once if the
 * permission is held. Otherwise it saves a pending request that holds the fragment weakly along
 * with the file, then asks with code 3. handleRequestResult, for code 3, grants that request when
 * the permissions are granted and clears it in every case, so a denial drops the file. The pending
 * request is a single static field, so a second call before the result replaces the first.
 */
package com.pa.calllog.tracker.fragment;

import android.Manifest;

import java.io.File;
import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupPermissions {
    private static final String[] permissions = new String[]{Manifest.permission.WRITE_CALL_LOG};

    private static GrantableRequest pendingRequest;

    static void restoreWithPermission(final BackupRestoreFragment fragment, File file) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), permissions)) {
            fragment.restoreFile(file);
        } else {
            pendingRequest = new WeakPermissionRequest(fragment, file);
            fragment.requestPermissions(permissions, 3);
        }
    }

    static void handleRequestResult(BackupRestoreFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode != 3) return;

        if (PermissionUtils.verifyPermissions(grantResults)) {
            if (pendingRequest != null) {
                pendingRequest.grant();
            }
        }

        pendingRequest = null;
    }

    private static final class WeakPermissionRequest implements GrantableRequest {
        private final WeakReference<BackupRestoreFragment> fragmentRef;
        private final File file;

        private WeakPermissionRequest(BackupRestoreFragment fragment, File file) {
            fragmentRef = new WeakReference<>(fragment);
            this.file = file;
        }

        @Override
        public void proceed() {
            BackupRestoreFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            fragment.requestPermissions(permissions, 3);
        }

        @Override
        public void grant() {
            BackupRestoreFragment fragment = fragmentRef.get();
            // If the fragment has been garbage-collected, the restore is skipped without notice.
            if (fragment == null) return;

            fragment.restoreFile(file);
        }

        @Override
        public void cancel() {
        }
    }
}
