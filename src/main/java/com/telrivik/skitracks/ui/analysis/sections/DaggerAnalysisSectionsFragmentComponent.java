/*
 * Injects AnalysisSectionsFragment with a SectionsViewModelFactory built from AppComponent
 * services and the fragment's FactoryProvider. The Builder needs both the module and the
 * AppComponent. inject then creates the factory through createPresenter and stores it on the
 * fragment. Each inject call builds a new TrackReprocessor, SchedulerProvider and factory, while
 * the storage and recording controller are fetched from the AppComponent on every call.
 */
package com.telrivik.skitracks.ui.analysis.sections;

import app.scheduling.SchedulerProvider;

import static dagger.internal.Preconditions.checkNotNull;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.di.component.AppComponent;

public final class DaggerAnalysisSectionsFragmentComponent implements AnalysisSectionsFragment.Injector {
    private AppComponent appComponent;

    private AnalysisSectionsFragment.FactoryProvider module;

    private DaggerAnalysisSectionsFragmentComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The reprocessor is given the local track storage and the track updater; a null from either
     * AppComponent getter throws a NullPointerException with this message.
     */
    private TrackReprocessor createTrackLoader() {
        return new TrackReprocessor(checkNotNull(appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"), checkNotNull(appComponent.getTrackUpdater(), "Cannot return null from a non-@Nullable component method"));
    }

    private SectionsViewModel.SectionsViewModelFactory createPresenter() {
        // The arguments must follow providePresenter's order: scheduler, recording controller,
        // storage, reprocessor. The storage getter is called here and again inside
        // createTrackLoader.
        return AnalysisSectionsFragmentModuleProvidePresenterFactory.providePresenter(module, new SchedulerProvider(), checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"), checkNotNull(appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"), createTrackLoader());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.module = builder.module;
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(AnalysisSectionsFragment arg0) {
        injectAnalysisSectionsFragment(arg0);
    }

    private AnalysisSectionsFragment injectAnalysisSectionsFragment(
            AnalysisSectionsFragment instance) {
        AnalysisSectionsFragmentMembersInjector.injectPresenter(instance, createPresenter());
        return instance;
    }

    public static final class Builder {
        private AnalysisSectionsFragment.FactoryProvider module;
        private AppComponent appComponent;

        private Builder() {

        }

        /**
         * The module is checked before the AppComponent, so when both are missing the error names
         * FactoryProvider.
         */
        public AnalysisSectionsFragment.Injector build() {
            if (module == null) {
                throw new IllegalStateException(AnalysisSectionsFragment.FactoryProvider.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerAnalysisSectionsFragmentComponent(this);
        }

        public Builder setModule(AnalysisSectionsFragment.FactoryProvider sectionsFactoryProvider) {
            this.module = checkNotNull(sectionsFactoryProvider);
            return this;
        }

        public Builder setAppComponent(AppComponent appComponent) {
            this.appComponent = checkNotNull(appComponent);
            return this;
        }
    }
}
