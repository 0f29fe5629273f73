/*
 * Fills ContactCallsFragment's call-log repository from a provider given at construction; the
 * fragment requests this through the application component in onViewCreated.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.database.CallLogStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ContactCallsFragment_MembersInjector implements MembersInjector<ContactCallsFragment> {
  private final Provider<CallLogStore> callRepositoryProvider;

  public ContactCallsFragment_MembersInjector(Provider<CallLogStore> callRepositoryProvider) {
    assert callRepositoryProvider != null;
    this.callRepositoryProvider = callRepositoryProvider;
  }

  public static MembersInjector<ContactCallsFragment> create(
      Provider<CallLogStore> callRepositoryProvider) {
    return new ContactCallsFragment_MembersInjector(callRepositoryProvider);
  }

  @Override
  public void injectMembers(ContactCallsFragment instance) {
    // Injecting into null fails fast with a NullPointerException; otherwise the field gets
    // whatever the provider returns on this call.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.callRepository = callRepositoryProvider.get();
  }

}
