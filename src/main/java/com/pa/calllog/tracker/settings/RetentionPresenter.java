/*
 * Forwards the retention click to the view, and calls view.onRetentionCleared when the retention
 * screen returns RESULT_OK.
 */
package com.pa.calllog.tracker.settings;

import android.app.Activity;

import com.pa.calllog.tracker.settings.contract.RetentionContract.RetentionController;
import com.pa.calllog.tracker.settings.contract.RetentionContract.RetentionView;

/**
 * Opens the retention screen from the settings.
 */
public class RetentionPresenter implements RetentionController {

    private final RetentionView view;

    public RetentionPresenter(RetentionView view) {
        this.view = view;
    }

    @Override
    public void onRetentionClicked() {
        view.openRetentionScreen();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
        // requestCode is not checked, so any OK result passed in triggers onRetentionCleared; any
        // other result does nothing.
        if (resultCode == Activity.RESULT_OK) {
            view.onRetentionCleared();
        }
    }
}
