package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.database.CallLogStore;

import javax.inject.Provider;

import dagger.internal.Factory;

/**
 * Presenter Factory
 *
 */
public final class PresenterFactory implements Factory {

    private final Provider<CallLogContract.StatisticsView> viewProvider;
    private final Provider<String> filterProvider;
    private final Provider<CallLogStore> daoProvider;

    /**
     * Get Presenter
     * @return Presenter
     */
    @Override
    public Object get() {
        return createPresenter();
    }

    /**
     * Constructor
     * @param viewProvider View provider
     * @param filterProvider Filter provider
     * @param daoProvider Dao provider
     */
    public PresenterFactory(Provider<CallLogContract.StatisticsView> viewProvider, Provider<String> filterProvider, Provider<CallLogStore> daoProvider) {
        // Asserts check only when assertions are enabled; otherwise a null provider fails on the
        // first createPresenter.
        assert viewProvider != null;
        this.viewProvider = viewProvider;
        assert filterProvider != null;
        this.filterProvider = filterProvider;
        assert daoProvider != null;
        this.daoProvider = daoProvider;
    }

    /**
     * Provides presenter instance
     * @return Presenter
     */
    public CallLogPresenter createPresenter() {
        // Each call builds a new presenter, taking the view, filter and store the providers return
        // at that moment.
        return new CallLogPresenter(viewProvider.get(), filterProvider.get(), daoProvider.get());
    }

    /**
     * Creates provider
     * @param viewProvider View provider
     * @param filterProvider Filter provider
     * @param daoProvider Dao provider
     * @return Provider
     */
    public static Factory<CallLogPresenter> create(Provider<CallLogContract.StatisticsView> viewProvider, Provider<String> filterProvider, Provider<CallLogStore> daoProvider) {
        return new PresenterFactory(viewProvider, filterProvider, daoProvider);
    }
}
