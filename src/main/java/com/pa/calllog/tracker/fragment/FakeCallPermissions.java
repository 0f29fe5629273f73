/*
 * Gates FakeCallFragment.saveFakeCall on the WRITE_CALL_LOG permission. If the permission is held
 * the save runs at once. If the system wants a rationale, the fragment shows one and passes a
 * request object that can continue or cancel. Otherwise the permission is requested with code 11,
 * and the outcome arrives through handlePermissionResult.
 */
package com.pa.calllog.tracker.fragment;


import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;

final class FakeCallPermissions {

    /**
     * The same array is checked, explained and requested, so adding a permission here requires it
     * on every path.
     */
    private static final String[] WRITE_PERMISSIONS = {"android.permission.WRITE_CALL_LOG",};

    static void requestFakeCallPermission(final FakeCallFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(),
                WRITE_PERMISSIONS)) {
            fragment.saveFakeCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, WRITE_PERMISSIONS)) {
            fragment.showWriteLogRationale(new FakeCallPermissionRequest(fragment));
        } else {
            fragment.requestPermissions(WRITE_PERMISSIONS, 11);
        }
    }

    /**
     * Ignores any other request code. A full grant runs the save, and any denial shows the failure
     * message.
     */
    static void handlePermissionResult(FakeCallFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode == 11) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.saveFakeCall();
            } else {
                fragment.showPermissionDenied();
            }
        }
    }

    private static final class FakeCallPermissionRequest implements permissions.dispatcher.PermissionRequest {

        /**
         * A weak reference, so a pending rationale does not keep the fragment alive. If the
         * fragment is gone, proceed and cancel do nothing.
         */
        private final WeakReference<FakeCallFragment> fragmentRef;

        private FakeCallPermissionRequest(FakeCallFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            FakeCallFragment frag = fragmentRef.get();
            if (frag == null) {
                return;
            }
            // This repeats the request with code 11, so the result comes back through
            // handlePermissionResult like a direct request.
            frag.requestPermissions(WRITE_PERMISSIONS, 11);
        }

        @Override
        public void cancel() {
            FakeCallFragment frag = fragmentRef.get();
            if (frag == null) {
                return;
            }
            frag.showPermissionDenied();
        }
    }
}
