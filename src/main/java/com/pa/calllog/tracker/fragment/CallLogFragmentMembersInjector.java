/*
 * Holds four providers, given to the constructor or to create, and on each injectMembers call
 * assigns one value from each to a CallLogFragment's package-private fields.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.export.ExcelExporter;
import com.pa.calllog.tracker.sync.CallLogBackup;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets exporter, callLogDao, callLogRemover and analytics on a CallLogFragment. Each value comes
 * from a fresh get() on its provider, so a second injection replaces all four fields.
 */
public final class CallLogFragmentMembersInjector implements MembersInjector<CallLogFragment> {
  private final Provider<ExcelExporter> exporterProvider;
  private final Provider<CallLogStore> callLogDaoProvider;
  private final Provider<CallLogBackup> callLogRemoverProvider;
  private final Provider<AnalyticsTracker> analyticsProvider;

  public CallLogFragmentMembersInjector(Provider<ExcelExporter> exporterProvider,
      Provider<CallLogStore> callLogDaoProvider,
      Provider<CallLogBackup> callLogRemoverProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    // Assertions only run with assertions enabled. When they are off, a null provider is accepted
    // here, and the failure surfaces later as a NullPointerException from get() in injectMembers.
    assert exporterProvider != null;
    this.exporterProvider = exporterProvider;
    assert callLogDaoProvider != null;
    this.callLogDaoProvider = callLogDaoProvider;
    assert callLogRemoverProvider != null;
    this.callLogRemoverProvider = callLogRemoverProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<CallLogFragment> create(Provider<ExcelExporter> exporterProvider,
      Provider<CallLogStore> callLogDaoProvider,
      Provider<CallLogBackup> callLogRemoverProvider,
      Provider<AnalyticsTracker> analyticsProvider) {
    return new CallLogFragmentMembersInjector(exporterProvider, callLogDaoProvider, callLogRemoverProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(CallLogFragment instance) {
    // A null instance is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in this order. If callLogDaoProvider.get() throws, exporter already
    // holds its new value while callLogDao, callLogRemover and analytics stay as they were.
    instance.exporter = exporterProvider.get();
    instance.callLogDao = callLogDaoProvider.get();
    instance.callLogRemover = callLogRemoverProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
