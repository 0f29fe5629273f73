/*
 * Declares the two sides of the retention screen. RetentionView also extends CompletionCallback,
 * and the presenter calls its onComplete before showPolicy so that views are bound first.
 */
package com.pa.calllog.tracker.retention;

import com.pa.calllog.tracker.model.RetentionPolicy;
import com.pa.calllog.tracker.callback.CompletionCallback;

public interface RetentionContract {

    interface RetentionView extends CompletionCallback {

        void showPolicy(RetentionPolicy retPolicy);

        void deleteLogs(String summary);

        void setRetentionLimitEnabled(boolean isEnabled);

        void showPeriodError(String error);

        void closeScreen();
    }

    interface Presenter {

        void loadPolicy();

        void setRetentionUnit(RetentionPolicy.RetentionUnit value);

        void setDeleteMode(RetentionPolicy.DeleteMode type);

        void savePeriod(String period);

        void confirmDelete();
    }

}
