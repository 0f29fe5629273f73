/*
 * Implements the purchase listener by logging each request to start a purchase or check its
 * status, and keeps the billable token given at construction. The availability check returns
 * false, so the constructor's log line does not run, and dispose does nothing.
 */
package com.pa.calllog.tracker.billing;

import android.app.Activity;
import android.content.Context;

import com.pa.calllog.tracker.base.AppLogger;

public class InAppBilling implements BillingContracts.PurchaseListener
{


    String productType = "InApp";
    private boolean connected = false;
    private BillingContracts.Billable token;

    public InAppBilling(BillingContracts.Billable token) {
        this.token = token;

        if (isBillingAvailable()) {
            AppLogger.log( "Billing constructor initiation");
        }
    }

    @Override
    public void checkPurchaseStatus(Context context) {
        AppLogger.log( "checkPurchaseStatus initiation");

    }

    @Override
    public void initiatePurchase(Activity activity) {
        AppLogger.log( "Iniitiate Purchase");

    }


    @Override
    public void dispose(Context context) {

    }

    private boolean isBillingAvailable() {
        return false;
    }
}
