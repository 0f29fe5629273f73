package com.pa.calllog.tracker.fragment;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runtime permission flow for the profile screen. Request code 9 is the call permission and 10 is
 * SMS; the codes used here and in handlePermissionResult must stay equal.
 */
final class ProfilePermissions {

    /**
     * Permissions needed to place a call.
     */
    private final static String[] CALL_PERMISSIONS = new String[]{Manifest.permission.CALL_PHONE};

    private final static String[] SMS_PERMISSIONS = new String[]{Manifest.permission.READ_SMS};

    /**
     * A permissions handle that handles user respones.
     */
    private static final class CallPermissionRequest implements PermissionRequest {

        /**
         * Weak, so a pending request does not keep the fragment alive; once it is gone, proceed
         * and cancel do nothing.
         */
        private final WeakReference<CallerProfileFragment> fragmentRef;

        private CallPermissionRequest(CallerProfileFragment fragment) {
            this.fragmentRef = new WeakReference<CallerProfileFragment>(fragment);
        }

        @Override
        public void proceed() {
            CallerProfileFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Uses code 9 so the answer arrives in the call branch of handlePermissionResult.
            fragment.requestPermissions(CALL_PERMISSIONS, 9);
        }

        @Override
        public void cancel() {
            CallerProfileFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Cancelling a rationale is treated the same as denying.
            fragment.onCallPermissionDenied();
        }
    }

    /**
     * A permissions handle that handles user respones.
     */
    private static final class SmsPermissionRequest implements PermissionRequest {

        private final WeakReference<CallerProfileFragment> fragmentRef;

        private SmsPermissionRequest(CallerProfileFragment fragment) {
            this.fragmentRef = new WeakReference<CallerProfileFragment>(fragment);
        }

        @Override
        public void proceed() {
            CallerProfileFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Uses code 10 so the answer arrives in the SMS branch of handlePermissionResult.
            fragment.requestPermissions(SMS_PERMISSIONS, 10);
        }

        @Override
        public void cancel() {
            CallerProfileFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.resetMessagesTab();
        }
    }

    /**
     * Three outcomes: permission held, so call now; rationale due, so hand a request to the
     * fragment; otherwise ask the system directly.
     */
    static void requestCallPermission(CallerProfileFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CALL_PERMISSIONS)) {
            // Continue calling
            fragment.callCaller();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, CALL_PERMISSIONS)) {
            // Rationale case: hand the request to the fragment
            fragment.proceedWithPermission(new ProfilePermissions.CallPermissionRequest(fragment));
        } else {
            // Request permissions
            fragment.requestPermissions(CALL_PERMISSIONS, 9);
        }
    }

    /**
     * Same three-way flow for READ_SMS; a grant ends in addMessagesTab, whether immediate or
     * later.
     */
    static void requestSmsPermission(CallerProfileFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), SMS_PERMISSIONS)) {
            // Permission has already been granted
            fragment.addMessagesTab();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, SMS_PERMISSIONS)) {
            // Permission not granted and rationale should be shown
            fragment.showSmsRationale(new ProfilePermissions.SmsPermissionRequest(fragment));
        } else {
            // Request permissions and handle the result in onRequestPermissionResult
            fragment.requestPermissions(SMS_PERMISSIONS, 10);
        }
    }

    static void handlePermissionResult(CallerProfileFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 9:
                // Received permission result for placing a call.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Call permission has been granted, place the call.
                    fragment.callCaller();
                } else {
                    // Call permission was denied.
                    fragment.onCallPermissionDenied();
                }
                break;
            case 10:
                // Received permission result for reading SMS
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // SMS is now available in the UI
                    fragment.addMessagesTab();
                } else {
                    // SMS remains disabled
                    fragment.resetMessagesTab();
                }
                break;

        }
    }
}
