/*
 * Wires the statistics screen by hand. A builder collects the view module and the app module.
 * `initialize` turns them into providers for the view, the caller filter and the call log store,
 * combines those into a presenter provider, and wraps that in a members injector for the fragment.
 * A component exists only after `build` has confirmed both modules, and `inject` then hands a
 * fragment to the prepared injector.
 */
package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.fragment.StatisticsFragment;
import com.pa.calllog.tracker.fragment.StatisticsFragmentMembersInjector;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

/**
 * Component
 *
 */
public final class CallLogComponent {

    private Provider<CallLogContract.StatisticsView> viewProvider;
    private Provider<CallLogPresenter> presenterProvider;
    private Provider<String> filterProvider;
    /**
     * Built by the nested provider below, so the store comes from the app module, while the view
     * and filter come from the view module.
     */
    private Provider<CallLogStore> daoProvider;
    private MembersInjector<StatisticsFragment> statisticsFragmentMembersInjector;

    /**
     * The constructor is private, so instances come only from `Builder.build`, which has already
     * rejected missing modules; the assert only runs when assertions are enabled.
     */
    private CallLogComponent(final Builder builder) {
        assert builder != null;
        this.initialize(builder);
    }

    /**
     * Creates builder
     * @return Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initialise component
     * @param builder
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Order matters: the presenter provider is built from the view, filter and store providers,
        // and the members injector from the presenter provider. Each must exist before the next.
        this.viewProvider = ViewFactory.create(builder.viewModule);
        this.filterProvider = TagFactory.create(builder.viewModule);
        this.daoProvider = new ComponentProvider(builder.appModule);
        this.presenterProvider = PresenterFactory.create(viewProvider, filterProvider, daoProvider);
        this.statisticsFragmentMembersInjector = StatisticsFragmentMembersInjector.create(presenterProvider);
    }

    /**
     * Injects dependencies into the fragment
     * @param fragment Fragment
     */
    public void inject(final StatisticsFragment fragment) {
        // The injector was created from `presenterProvider`, whose `PresenterFactory` constructs a
        // new `CallLogPresenter` on each `get`.
        statisticsFragmentMembersInjector.injectMembers(fragment);
    }

    /**
     * This is a raw `Provider`, so it can fill the `Provider<CallLogStore>` field only through the
     * unchecked conversion suppressed on `initialize`.
     */
    private static class ComponentProvider implements Provider {

        private final AppModule appModule;

        @Override
        public Object get() {
            return this.provideDao();
        }

        ComponentProvider(final AppModule appModule) {
            this.appModule = appModule;
        }

        public CallLogStore provideDao() {
            // This fails at once if the app module yields no store, instead of passing null into
            // the presenter's constructor.
            return Preconditions.checkNotNull(appModule.getCallLogStore(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Builder
     */
    public static final class Builder {

        private CallLogModule viewModule;
        private AppModule appModule;

        /**
         * Private constructor
         */
        private Builder() {

        }

        /**
         * Builds component
         * @return Component
         */
        public CallLogComponent build() {
            // The view module is checked first, so when neither module is set the exception names
            // `CallLogModule`.
            if(this.viewModule == null) {
                throw new IllegalStateException(CallLogModule.class.getCanonicalName() + " must be set");
            } else if(this.appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            } else {
                return new CallLogComponent(this);
            }
        }

        /**
         * View module
         * @param viewModule View module
         * @return Builder
         */
        public Builder viewModule(CallLogModule viewModule) {
            // Null is rejected here at the setter, so the checks in `build` only catch a module
            // that was never set.
            this.viewModule = Preconditions.checkNotNull(viewModule);
            return this;
        }

        /**
         * Application module
         * @param appModule Application module
         * @return Builder
         */
        public Builder appModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }
}
