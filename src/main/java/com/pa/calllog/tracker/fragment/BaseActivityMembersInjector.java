/*
 * Copies three provider values into a BackupRestoreFragment. The constructor or create stores the
 * providers, and each injectMembers call takes one get() from each and assigns app, backupManager
 * and analytics, in that order.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.CHMApp;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BaseActivityMembersInjector implements MembersInjector<BackupRestoreFragment> {
  private final Provider<CHMApp> applicationProvider;
  private final Provider<com.pa.calllog.tracker.sync.CallLogBackup> backupManagerProvider;
  private final Provider<com.pa.calllog.tracker.analytics.AnalyticsTracker> analyticsProvider;

  public BaseActivityMembersInjector(Provider<CHMApp> applicationProvider,
      Provider<com.pa.calllog.tracker.sync.CallLogBackup> backupManagerProvider,
      Provider<com.pa.calllog.tracker.analytics.AnalyticsTracker> analyticsProvider) {
    // These asserts only run when the JVM has assertions enabled. Otherwise a null provider is
    // stored here and fails later with a NullPointerException inside injectMembers.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert backupManagerProvider != null;
    this.backupManagerProvider = backupManagerProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<BackupRestoreFragment> create(Provider<CHMApp> applicationProvider,
      Provider<com.pa.calllog.tracker.sync.CallLogBackup> backupManagerProvider,
      Provider<com.pa.calllog.tracker.analytics.AnalyticsTracker> analyticsProvider) {
    return new BaseActivityMembersInjector(applicationProvider, backupManagerProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(BackupRestoreFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // If a get() throws, the fields assigned before it keep their new values and the later ones
    // keep their old ones.
    instance.app = applicationProvider.get();
    instance.backupManager = backupManagerProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
