/*
 * Pairs the view, which opens the retention screen, with the controller it forwards clicks and
 * activity results to.
 */
package com.pa.calllog.tracker.settings.contract;

/**
 * The retention entry of the settings screen.
 */
public interface RetentionContract {

    interface RetentionView {

        void openRetentionScreen();

        void onRetentionCleared();
    }

    interface RetentionController {

        void onRetentionClicked();

        void handleActivityResult(int requestCode, int resultCode);
    }
}
