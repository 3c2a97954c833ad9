/*
 * Builds a TrackDetailViewModelFactory for a history StatisticsFragment and stores it in the
 * fragment's viewModelFactory field. The builder holds the ViewModelFactoryProvider and the
 * AppComponent. On each inject call, providePresenter pulls the settings manager and local track
 * storage from the AppComponent and passes them, with the provider, to HistoryPresenterModule.
 * HistoryMembersInjector then assigns the result to the fragment.
 */
package com.telrivik.skitracks.ui.history.detail;

import dagger.internal.Preconditions;
import com.telrivik.skitracks.di.component.AppComponent;

/**
 * Injects the history StatisticsFragment from one presenter module plus the app component; both must be set
 * before build() returns an instance.
 */
public final class HistoryComponentImpl implements StatisticsFragment.FragmentInjector {
  /**
   * Holds the ViewModelFactoryProvider copied from the builder's presenter field; build()
   * guarantees it is non-null.
   */
  private StatisticsFragment.ViewModelFactoryProvider builder;

  private AppComponent appComponent;

  public static HistoryComponentBuilder builder() {
    return new HistoryComponentBuilder();
  }

  /**
   * Runs on every injection, so each fragment gets a new factory made from the AppComponent's
   * settings manager and track storage; a null from either getter throws NullPointerException with
   * the given message.
   */
  private TrackDetailViewModel.TrackDetailViewModelFactory providePresenter() {
    return HistoryPresenterModule.providePresenter(builder, Preconditions.checkNotNull(appComponent.getSettingsManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
  }

  private HistoryComponentImpl(HistoryComponentBuilder builder) {
    setFields(builder);
  }

  private void setFields(HistoryComponentBuilder builder) {
    this.builder = builder.presenter;

    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(StatisticsFragment historyActivity) {
    injectHistory(historyActivity);
  }

  private StatisticsFragment injectHistory(StatisticsFragment instance) {
    HistoryMembersInjector.injectPresenter(instance, providePresenter());
    return instance;
  }

  public static final class HistoryComponentBuilder {
    private StatisticsFragment.ViewModelFactoryProvider presenter;

    private AppComponent appComponent;

    private HistoryComponentBuilder() {
    }

    /**
     * Fails with IllegalStateException naming the missing type, checking the provider before the
     * AppComponent.
     */
    public StatisticsFragment.FragmentInjector build() {
      if (presenter == null) {
        throw new IllegalStateException(StatisticsFragment.ViewModelFactoryProvider.class.getCanonicalName() + " must be set");
      }

      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }

      return new HistoryComponentImpl(this);
    }

    public HistoryComponentBuilder setPresenter(StatisticsFragment.ViewModelFactoryProvider presenter) {
      this.presenter = Preconditions.checkNotNull(presenter);
      return this;
    }

    public HistoryComponentBuilder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
