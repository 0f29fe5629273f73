/*
 * Dagger-style member injector for ContactSyncService. It holds a provider of CallLogStore and, on
 * each injectMembers call, assigns whatever the provider returns to the service's
 * contactRepository field.
 */
package com.pa.calllog.tracker.service;

import com.pa.calllog.tracker.database.CallLogStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ContactSyncServiceInjector implements MembersInjector<ContactSyncService> {
  private final Provider<CallLogStore> repositoryProvider;

  public ContactSyncServiceInjector(Provider<CallLogStore> repositoryProvider) {
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<ContactSyncService> create(Provider<CallLogStore> repositoryProvider) {
    return new ContactSyncServiceInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(ContactSyncService instance) {
    // A null service fails fast here with a clear message instead of at the field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactRepository = repositoryProvider.get();
  }

}
