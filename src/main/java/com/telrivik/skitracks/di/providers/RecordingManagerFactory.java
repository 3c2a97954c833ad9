/*
 * Keeps one provider per RecordingController constructor argument and resolves all eight only when
 * get runs. Each get therefore pulls current values from the providers and makes a new controller
 * through AppModule.provideRecordingController. The module passes the values straight to the
 * constructor. Changing that constructor means updating the module method and this factory's
 * fields, constructor, get and create together, all in one order.
 */
package com.telrivik.skitracks.di.providers;

import app.scheduling.SchedulerProvider;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.utils.TrackNamer;
import com.telrivik.skitracks.utils.UserAgentProvider;
import com.telrivik.skitracks.work.WorkScheduler;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds the RecordingController; the providers are taken in the order of its constructor.
 */
public final class RecordingManagerFactory implements Factory<RecordingController> {
  private final AppModule module;

  private final Provider<LocalTrackStorage> localTrackStorageProvider;

  /**
   * The TrackUpdater binding, which AppModule satisfies by returning the TrackRecorder itself.
   */
  private final Provider<TrackUpdater> trackUpdaterProvider;

  private final Provider<SchedulerProvider> schedulerProvider;

  private final Provider<UserAgentProvider> userAgentProvider;

  private final Provider<TrackNamer> trackNamerProvider;

  private final Provider<LocationSourceManager> locationSourceManagerProvider;

  private final Provider<SettingsManager> settingsManagerProvider;

  private final Provider<WorkScheduler> workSchedulerProvider;

  public RecordingManagerFactory(AppModule module, Provider<LocalTrackStorage> localTrackStorageProvider,
      Provider<TrackUpdater> trackUpdaterProvider, Provider<SchedulerProvider> schedulerProvider,
      Provider<UserAgentProvider> userAgentProvider, Provider<TrackNamer> trackNamerProvider,
      Provider<LocationSourceManager> locationSourceManagerProvider,
      Provider<SettingsManager> settingsManagerProvider, Provider<WorkScheduler> workSchedulerProvider) {
    this.module = module;
    this.localTrackStorageProvider = localTrackStorageProvider;
    this.trackUpdaterProvider = trackUpdaterProvider;
    this.schedulerProvider = schedulerProvider;
    this.userAgentProvider = userAgentProvider;
    this.trackNamerProvider = trackNamerProvider;
    this.locationSourceManagerProvider = locationSourceManagerProvider;
    this.settingsManagerProvider = settingsManagerProvider;
    this.workSchedulerProvider = workSchedulerProvider;
  }

  @Override
  public RecordingController get() {
    // Providers are resolved left to right in argument order; if any of them throws, no controller
    // is built.
    return module.provideRecordingController(localTrackStorageProvider.get(), trackUpdaterProvider.get(),
        schedulerProvider.get(), userAgentProvider.get(), trackNamerProvider.get(),
        locationSourceManagerProvider.get(), settingsManagerProvider.get(), workSchedulerProvider.get());
  }

  public static RecordingManagerFactory create(AppModule module, Provider<LocalTrackStorage> localTrackStorageProvider,
      Provider<TrackUpdater> trackUpdaterProvider, Provider<SchedulerProvider> schedulerProvider,
      Provider<UserAgentProvider> userAgentProvider, Provider<TrackNamer> trackNamerProvider,
      Provider<LocationSourceManager> locationSourceManagerProvider,
      Provider<SettingsManager> settingsManagerProvider, Provider<WorkScheduler> workSchedulerProvider) {
    // create only forwards to the constructor, taking the same nine arguments in the same order.
    return new RecordingManagerFactory(module, localTrackStorageProvider, trackUpdaterProvider,
        schedulerProvider, userAgentProvider, trackNamerProvider, locationSourceManagerProvider,
        settingsManagerProvider, workSchedulerProvider);
  }
}
