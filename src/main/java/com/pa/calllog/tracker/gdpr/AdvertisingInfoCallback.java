/*
 * Receives advertising-id information from a Google Play services lookup.
 */
package com.pa.calllog.tracker.gdpr;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingInfoCallback {

    public void onAdvertisingInfo(AdvertisingIdClient.Info info);
}
