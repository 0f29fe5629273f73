/*
 * Sets StatisticsFragment's statisticsPresenter from its provider on each injectMembers call. A
 * null fragment throws NullPointerException before the provider is asked. The constructor's null
 * assertion runs only when Java assertions are enabled.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.di.CallLogPresenter;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class StatisticsFragmentMembersInjector implements MembersInjector<StatisticsFragment> {
    private final Provider<CallLogPresenter> presenterProvider;

    public StatisticsFragmentMembersInjector(Provider<CallLogPresenter> presenterProvider) {
        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<StatisticsFragment> create(
            Provider<CallLogPresenter> presenterProvider) {
        return new StatisticsFragmentMembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(StatisticsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.statisticsPresenter = presenterProvider.get();
    }
}
