package com.pa.calllog.tracker.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * ViewFactory
 *
 */
public final class ViewFactory implements Factory {

    private final CallLogModule module;

    /**
     * Get View
     * @return View
     */
    @Override
    public Object get() {
        return provideView();
    }

    /**
     * Constructor
     * @param module {@link CallLogModule}
     */
    public ViewFactory(final CallLogModule module) {
        // Asserts run only when assertions are enabled; otherwise a null module fails on the first
        // get.
        assert module != null;
        this.module = module;
    }

    /**
     * Provides view
     * @return View
     */
    public CallLogContract.StatisticsView provideView() {
        // A null view from the module throws NullPointerException here.
        return Preconditions.checkNotNull(module.provideView(), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Creates provider
     * @param module {@link CallLogModule}
     * @return Provider
     */
    public static Factory<CallLogContract.StatisticsView> create(final CallLogModule module) {
        return new ViewFactory(module);
    }
}
