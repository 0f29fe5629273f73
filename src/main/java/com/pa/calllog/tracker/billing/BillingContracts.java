/*
 * Declares billing contracts: an empty marker for billable items and a listener to start, check
 * and release purchases.
 */
package com.pa.calllog.tracker.billing;

import android.app.Activity;
import android.content.Context;

public interface BillingContracts {
    public interface Billable {
    }

    public interface PurchaseListener {

        void initiatePurchase(Activity activity);

        void checkPurchaseStatus(Context context);

        void dispose(Context context);
    }
}
