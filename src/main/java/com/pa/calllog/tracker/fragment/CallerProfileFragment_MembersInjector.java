/*
 * Assigns CallerProfileFragment's two injectable fields, the call-log repository and the analytics
 * tracker, from providers given at construction; the fragment triggers this through the
 * application component in onViewCreated.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CallerProfileFragment_MembersInjector implements MembersInjector<CallerProfileFragment> {
  private final Provider<CallLogStore> callRepositoryProvider;

  private final Provider<AnalyticsTracker> analyticsProvider;

  public CallerProfileFragment_MembersInjector(Provider<CallLogStore> callRepositoryProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    // These asserts check something only when Java assertions are enabled.
    assert callRepositoryProvider != null;
    this.callRepositoryProvider = callRepositoryProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<CallerProfileFragment> create(
      Provider<CallLogStore> callRepositoryProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    return new CallerProfileFragment_MembersInjector(callRepositoryProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(CallerProfileFragment instance) {
    // Both fields are package-private, so this class in the same package sets them directly; each
    // injection asks each provider again.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.callRepository = callRepositoryProvider.get();
    instance.analyticsTracker = analyticsProvider.get();
  }

}
