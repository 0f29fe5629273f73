/*
 * Holds one RetentionPolicy in memory, loaded from CallLogStore when the presenter is built, and
 * changes it as the view reports radio button and period input changes. Nothing is written back
 * until confirmDelete. savePeriod checks the period, then either saves at once (keep-forever) or
 * asks the view to confirm deletion with a summary.
 */
package com.pa.calllog.tracker.retention;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.RetentionPolicy;

public class RetentionPresenter implements RetentionContract.Presenter {

    /**
     * Mode and unit changes alter this object in memory only; saveRetentionPolicy is the only
     * place it is persisted.
     */
    private RetentionPolicy policy;
    private RetentionContract.RetentionView view;
    CallLogStore repository;

    public RetentionPresenter(RetentionContract.RetentionView view) {
        this.view = view;
        repository = CHMApp.getInstance().getComponent().getCallLogStore();
        policy = repository.getRetentionPolicy();
    }


    /**
     * onComplete must come first: it binds the views that showPolicy writes into.
     */
    @Override public void loadPolicy() {
        view.onComplete();
        view.showPolicy(policy);
    }


    @Override public void savePeriod(String periodStr) {
        // Empty or non-numeric input is treated as 0.
        int retentionLimit = 0;
        try {
            retentionLimit = Integer.parseInt(periodStr);
        } catch (NumberFormatException ignore) { }

        // Zero passes only under keep-forever; e.g. "abc" with DELETE_OLD shows the error and
        // nothing is saved or closed.
        if(retentionLimit == 0 && policy.getDeleteMode() != RetentionPolicy.DeleteMode.KEEP_FOREVER) {
            view.showPeriodError("");
            return;
        }
        policy.setRetentionLimit(retentionLimit);

        // For example, DAYS with limit 30 gives "...last 30 days of data..." and waits for
        // confirmation, while keep-forever gives null and saves immediately.
        String summary = buildRetentionSummary();
        if (summary != null) {
            view.deleteLogs(summary);
        } else {
            confirmDelete();
        }
    }

    @Override
    public void setDeleteMode(RetentionPolicy.DeleteMode policyType) {
        policy.setDeleteMode(policyType);

        if(policyType == RetentionPolicy.DeleteMode.KEEP_FOREVER) {
            view.setRetentionLimitEnabled(false);
        } else {
            view.setRetentionLimitEnabled(true);
        }
    }

    @Override public void setRetentionUnit(RetentionPolicy.RetentionUnit unit) {
        policy.setRetentionUnit(unit);
    }

    /**
     * Reached directly from savePeriod or from the confirmation dialog's positive button; it
     * saves, then closes the screen.
     */
    @Override public void confirmDelete() {
        repository.saveRetentionPolicy(policy);
        view.closeScreen();
    }

    // Returns null when logs are kept forever, otherwise a summary of what will be deleted
    private String buildRetentionSummary() {
        if (policy.getDeleteMode() == RetentionPolicy.DeleteMode.KEEP_FOREVER) {
            return null;
        }
        if (policy.getRetentionUnit() == RetentionPolicy.RetentionUnit.DAYS) {
            return "App will keep only last " + policy.getRetentionLimit() + " days of data. Older logs will be automatically deleted.";
        } else {
            return "App will keep only last " + policy.getRetentionLimit() + " history items. Older logs will be automatically deleted.";
        }
    }
}
