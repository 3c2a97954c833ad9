/*
 * Injects a track StatisticsFragment with two view model factories built from an AppComponent
 * supplied through the builder. On each inject call, injectTrack creates a TrackViewModelFactory
 * from the settings manager, recording controller and location source manager. It also creates a
 * RecordingViewModel factory from the location source manager and recording controller. It then
 * hands both factories to TrackMembersInjector.
 */
package com.telrivik.skitracks.ui.main.track.statistics;

import dagger.internal.Preconditions;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.ui.main.RecordingViewModel;

public final class TrackComponentImpl implements StatisticsFragment.Injector {
  private AppComponent appComponent;

  public static TrackComponentBuilder builder() {
    return new TrackComponentBuilder();
  }

  private TrackViewModel.TrackViewModelFactory provideTrackPresenter() {
    return new TrackViewModel.TrackViewModelFactory(Preconditions.checkNotNull(appComponent.getSettingsManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getLocationSourceManager(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds the same kind of factory, from the same two getters, as MainComponentImpl's
   * provideRecordingPresenter.
   */
  private RecordingViewModel.ViewModelFactory provideDisplayPresenter() {
    return new RecordingViewModel.ViewModelFactory(Preconditions.checkNotNull(appComponent.getLocationSourceManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
  }

  private TrackComponentImpl(TrackComponentBuilder builder) {
    setFields(builder);
  }

  private void setFields(TrackComponentBuilder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(StatisticsFragment statsFragment) {
    injectTrack(statsFragment);
  }

  /**
   * Each setter's argument is built just before its call, so a null from a getter in
   * provideDisplayPresenter throws after viewModelFactory has already been assigned.
   */
  private StatisticsFragment injectTrack(StatisticsFragment instance) {
    TrackMembersInjector.setTrackPresenter(instance, provideTrackPresenter());
    TrackMembersInjector.setDisplayPresenter(instance, provideDisplayPresenter());
    return instance;
  }

  public static final class TrackComponentBuilder {
    private AppComponent appComponent;

    private TrackComponentBuilder() {
    }

    /**
     * Throws IllegalStateException naming AppComponent if no component was set.
     */
    public StatisticsFragment.Injector build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }

      return new TrackComponentImpl(this);
    }

    public TrackComponentBuilder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
