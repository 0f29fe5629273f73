/*
 * Routes CallLogFragment's call, delete and export actions through Android runtime permission
 * checks. Each request method runs the action at once when the permission is held. Otherwise it
 * either hands a request object to the fragment's rationale dialog or calls requestPermissions
 * with a request code. The fragment passes the result back to onPermissionsResult, which
 * dispatches on that code. The two static pending fields carry a phone number from the ask to the
 * result, so only one pending call and one pending contact delete exist at a time, and a newer
 * request replaces the older one. Request objects reach the fragment through weak references and
 * do nothing once it is gone.
 */
package com.pa.calllog.tracker.fragment;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * The permission requests for {@link CallLogFragment}.
 */
final class CallLogFragmentPermissions {

    /**
     * Each code selects one case in onPermissionsResult, so the five values must stay distinct.
     * Three of them ask for the same permission and are told apart only by code.
     */
    private static final int RC_CALL_PHONE = 4;
    private static final int RC_DELETE_HISTORY_PERMISSION = 5;
    private static final int RC_DELETE_CONTACT_HISTORY_PERMISSION = 6;
    private static final int RC_DELETE_SELECTED_PERMISSION = 7;
    private static final int RC_STORAGE_PERMISSION = 8;

    private static final String[] CALL_PHONE_PERMISSION =
            new String[]{Manifest.permission.CALL_PHONE};

    /**
     * WRITE_LOG_PERMISSION, DELETE_CONTACT_PERMISSION and DELETE_SELECTED_PERMISSION hold the same
     * single permission, so once it is granted, hasSelfPermissions is true for all three.
     */
    private static final String[] WRITE_LOG_PERMISSION=
           new String[]{Manifest.permission.WRITE_CALL_LOG};

    private static final String[] DELETE_CONTACT_PERMISSION =
            new String[]{Manifest.permission.WRITE_CALL_LOG};

    private static final String[] DELETE_SELECTED_PERMISSION=
                new String[]{Manifest.permission.WRITE_CALL_LOG};

    private static final String[] STORAGE_PERMISSION =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set by dialNumber before asking, and cleared on every RC_CALL_PHONE result, granted or not.
     * A second dialNumber before the result replaces the first number.
     */
    private static GrantableRequest pendingCallRequest;

    /**
     * Set only by requestDeleteContact, and cleared on each RC_DELETE_CONTACT_HISTORY_PERMISSION
     * result. It is set even when the rationale path runs, because that dialog's proceed asks
     * under the same code.
     */
    private static GrantableRequest pendingDeleteRequest;

    /**
     * Phone dialer
     */
    static void dialNumber(CallLogFragment parent, String number) {

        // There is no rationale branch here. Without CALL_PHONE the system prompt is shown
        // directly, and a grant reaches callNumber through pendingCallRequest.grant().
        if (PermissionUtils.hasSelfPermissions(parent.getActivity(), CALL_PHONE_PERMISSION)) {
            parent.callNumber(number);
            return;
        } else {
            pendingCallRequest = new CallPhonePermissionRequest(parent, number);
            parent.requestPermissions(CALL_PHONE_PERMISSION, RC_CALL_PHONE);
        }
    }

    static void requestDeleteContact(CallLogFragment parent, String number) {
        if (PermissionUtils.hasSelfPermissions(parent.getActivity(), DELETE_CONTACT_PERMISSION)) {
            parent.confirmDeleteContact(number);
            return;
        } else {
            // Stored before branching, so whichever path asks, the
            // RC_DELETE_CONTACT_HISTORY_PERMISSION result can find the number.
            pendingDeleteRequest = new DeleteContactPermissionRequest(parent, number);
            if (PermissionUtils.shouldShowRequestPermissionRationale(parent, DELETE_CONTACT_PERMISSION)) {
                parent.showWriteLogDeleteRationale(pendingDeleteRequest);
            } else {
                parent.requestPermissions(DELETE_CONTACT_PERMISSION, RC_DELETE_CONTACT_HISTORY_PERMISSION);
            }
        }
    }

    static void requestDeleteAllLogs(CallLogFragment parent) {

        // Nothing is stored for delete-all. The result code alone leads to deleteAllCallLogs, and
        // the rationale gets a new WriteCallLogPermissionRequest.
        if (PermissionUtils.hasSelfPermissions(parent.getActivity(), WRITE_LOG_PERMISSION)) {
            parent.deleteAllCallLogs();
            return;
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(parent, WRITE_LOG_PERMISSION)) {
                parent.showWriteLogDeleteRationale(new WriteCallLogPermissionRequest(parent));
            } else {
                parent.requestPermissions(WRITE_LOG_PERMISSION, RC_DELETE_HISTORY_PERMISSION);
            }
        }
    }

    static void requestDeleteSelectedLogs(CallLogFragment parent) {

        // As with delete-all, only the code is remembered. deleteSelectedCallLogs later reads the
        // fragment's idsToDelete, which the fragment copies before the action mode closes.
        if (PermissionUtils.hasSelfPermissions(parent.getActivity(), DELETE_SELECTED_PERMISSION)) {
            parent.deleteSelectedCallLogs();
            return;
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(parent, DELETE_SELECTED_PERMISSION)) {
                parent.showWriteLogDeleteRationale(new DeleteLogPermissionRequest(parent));
            } else {
                parent.requestPermissions(DELETE_SELECTED_PERMISSION, RC_DELETE_SELECTED_PERMISSION);
            }
        }
    }

    static void requestExport(CallLogFragment parent) {

        // CallLogFragment calls this only on Marshmallow or later, and exports directly on earlier
        // versions.
        if(PermissionUtils.hasSelfPermissions(parent.getActivity(), STORAGE_PERMISSION)){
            parent.exportToExcel();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(parent, STORAGE_PERMISSION)) {
                parent.showStorageRationale(new ExportPermissionRequest(parent));
            } else {
                parent.requestPermissions(STORAGE_PERMISSION, RC_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * The logic for granting or denying a runtime permission request.
     */
    static void onPermissionsResult(CallLogFragment parent, int requestCode,
            int[] grantResults) {

        // A code not listed here matches no case, and nothing happens.
        switch (requestCode) {

            // A denied call permission only clears pendingCallRequest. Unlike the other cases, no
            // denial dialog or event follows.
            case RC_CALL_PHONE:
                // Check if the only required permission has been granted
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if(pendingCallRequest != null) {
                        pendingCallRequest.grant();
                    }
                }
                // Cleared on both outcomes, so a later result cannot replay an old number.
                pendingCallRequest = null;
                break;
            case RC_DELETE_HISTORY_PERMISSION:

                if(PermissionUtils.verifyPermissions(grantResults)){
                    parent.deleteAllCallLogs();
                    return;
                } else {
                    parent.onWriteLogPermissionDenied();
                }
                break;
            // A denial shows the delete-failed dialog. On a grant, the stored request sends the
            // user to confirmDeleteContact rather than deleting at once.
            case RC_DELETE_CONTACT_HISTORY_PERMISSION:
                // Check if the only required permission has been granted
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if(pendingDeleteRequest != null){
                        pendingDeleteRequest.grant();
                    }
                } else {
                    parent.onWriteLogPermissionDenied();
                }
                pendingDeleteRequest = null;
                break;
            // On a grant this deletes whatever ids idsToDelete holds at that moment. An empty set
            // still tracks the event and refreshes.
            case RC_DELETE_SELECTED_PERMISSION:

                if(PermissionUtils.verifyPermissions(grantResults)){
                    parent.deleteSelectedCallLogs();
                    return;
                } else {
                    parent.onWriteLogPermissionDenied();
                }
                break;
            // On a grant the export runs right away. A denial tracks the event and shows the
            // export error.
            case RC_STORAGE_PERMISSION:

                if(PermissionUtils.verifyPermissions(grantResults)){
                    parent.exportToExcel();
                } else {
                    parent.onStoragePermissionDenied();
                }
                break;
        }
    }

    /**
     * cancel() is empty, and RC_CALL_PHONE has no denied branch, so refusing the call permission shows
     * no message.
     */
    private static final class CallPhonePermissionRequest implements GrantableRequest {

        /**
         * Held weakly, so the static pendingCallRequest does not keep the fragment reachable. Each
         * method returns without acting once the fragment has been collected.
         */
        private final WeakReference<CallLogFragment> fragmentRef;
        private final String phoneNumber;

        private CallPhonePermissionRequest(CallLogFragment fragment, String phone) {
            fragmentRef = new WeakReference<>(fragment);
            this.phoneNumber = phone;
        }

        /**
         * Asks again under RC_CALL_PHONE. The result is handled by onPermissionsResult, using
         * whatever pendingCallRequest holds at that time.
         */
        @Override
        public void proceed() {

            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.requestPermissions(CALL_PHONE_PERMISSION, RC_CALL_PHONE);
        }

        @Override
        public void cancel() {
        }

        /**
         * Places the call with the number captured when dialNumber ran.
         */
        @Override
        public void grant() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // now continue with placing the call
            fragment.callNumber(phoneNumber);
        }
    }

    /**
     * grant() goes back through confirmDeleteContact, so the user still confirms the deletion after
     * the permission is granted.
     */
    private static final class DeleteContactPermissionRequest implements GrantableRequest {

        private final WeakReference<CallLogFragment> fragmentRef;
        private final String phoneNumber;

        private DeleteContactPermissionRequest(CallLogFragment fragment, String phoneNumber) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.phoneNumber = phoneNumber;
        }

        /**
         * Asks under RC_DELETE_CONTACT_HISTORY_PERMISSION. This same object is
         * pendingDeleteRequest unless a newer requestDeleteContact has replaced it.
         */
        @Override
        public void proceed() {

            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.requestPermissions(DELETE_CONTACT_PERMISSION, RC_DELETE_CONTACT_HISTORY_PERMISSION);
        }

        /**
         * Refusing in the rationale shows the same error as a system denial, but
         * pendingDeleteRequest stays set until the next result or request replaces it.
         */
        @Override
        public void cancel() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.onWriteLogPermissionDenied();
        }

        @Override
        public void grant() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // now continue with deleting this contact
            fragment.confirmDeleteContact(phoneNumber);
        }
    }

    /**
     * proceed() asks again under RC_DELETE_HISTORY_PERMISSION, so a grant ends in deleteAllCallLogs via
     * onPermissionsResult.
     */
    private static final class WriteCallLogPermissionRequest implements PermissionRequest {

        private final WeakReference<CallLogFragment> fragmentRef;

        private WriteCallLogPermissionRequest(CallLogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {

            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.requestPermissions(WRITE_LOG_PERMISSION, RC_DELETE_HISTORY_PERMISSION);
        }

        /**
         * Refusing in the rationale dialog has the same effect as a system denial: the
         * delete-failed dialog and a WRITE_LOG denial event.
         */
        @Override
        public void cancel() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.onWriteLogPermissionDenied();
        }
    }

    /**
     * Rationale request for deleting selected logs. proceed asks under
     * RC_DELETE_SELECTED_PERMISSION, so a grant ends in deleteSelectedCallLogs, and cancel reports
     * the denial as a system refusal would.
     */
    private static final class DeleteLogPermissionRequest implements PermissionRequest {

        private final WeakReference<CallLogFragment> fragmentRef;

        private DeleteLogPermissionRequest(CallLogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {

            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.requestPermissions(DELETE_SELECTED_PERMISSION, RC_DELETE_SELECTED_PERMISSION);
        }

        @Override
        public void cancel() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.onWriteLogPermissionDenied();
        }
    }

    /**
     * Rationale request for export. proceed asks under RC_STORAGE_PERMISSION, which leads to
     * exportToExcel on a grant. cancel calls onStoragePermissionDenied, which tracks the denial
     * and shows the export error.
     */
    private static final class ExportPermissionRequest implements PermissionRequest {

        private final WeakReference<CallLogFragment> fragmentRef;

        private ExportPermissionRequest(CallLogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {

            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.requestPermissions(STORAGE_PERMISSION, RC_STORAGE_PERMISSION);
        }

        @Override
        public void cancel() {
            final CallLogFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.onStoragePermissionDenied();
        }
    }

}
