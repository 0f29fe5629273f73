/*
 * Fills AutoDeleteFragment's three package-visible fields from Dagger providers. injectMembers
 * takes one instance from each provider on every call, in the order store, app, analytics, and
 * throws NullPointerException for a null fragment. The constructor's non-null checks run only when
 * Java assertions are enabled.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class AutoDeleteFragment_MembersInjector implements MembersInjector<AutoDeleteFragment> {
  private final Provider<CallLogStore> autoDeleteStoreProvider;
  private final Provider<CHMApp> appProvider;
  private final Provider<AnalyticsTracker> analyticsProvider;

  public AutoDeleteFragment_MembersInjector(
      Provider<CallLogStore> autoDeleteStoreProvider,
      Provider<CHMApp> appProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    assert autoDeleteStoreProvider != null;
    this.autoDeleteStoreProvider = autoDeleteStoreProvider;
    assert appProvider != null;
    this.appProvider = appProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<AutoDeleteFragment> create(
      Provider<CallLogStore> autoDeleteStoreProvider,
      Provider<CHMApp> appProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    return new AutoDeleteFragment_MembersInjector(
        autoDeleteStoreProvider, appProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(AutoDeleteFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned directly, so they must stay non-private and this class must stay in
    // the fragment's package.
    instance.autoDeleteStore = autoDeleteStoreProvider.get();
    instance.app = appProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
