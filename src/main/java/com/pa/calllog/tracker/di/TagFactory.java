package com.pa.calllog.tracker.di;

import dagger.internal.Factory;

/**
 * TagFactory
 *
 */
public final class TagFactory implements Factory {

    private final CallLogModule module;

    /**
     * Get filter
     * @return Caller filter
     */
    @Override
    public Object get() {
        return provideFilter();
    }

    /**
     * Constructor
     * @param module {@link CallLogModule}
     */
    public TagFactory(final CallLogModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Provides the caller filter
     * @return Caller number to filter by, or null for all callers
     */
    public String provideFilter() {
        // No null check, unlike the view provider. A null filter passes through, and the presenter
        // treats it as no caller filter.
        return module.provideFilter();
    }

    /**
     * Creates provider
     * @param module {@link CallLogModule}
     * @return Provider
     */
    public static Factory<String> create(final CallLogModule module) {
        return new TagFactory(module);
    }
}
