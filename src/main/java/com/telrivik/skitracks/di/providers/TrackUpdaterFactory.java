/*
 * Resolves the TrackRecorder from its provider on each get and passes it through
 * AppModule.provideTrackUpdater, which returns it unchanged. The TrackUpdater obtained here is
 * therefore the recorder object itself. Swapping the updater implementation means changing the
 * module method, not this factory.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.recording.TrackRecorder;
import com.telrivik.skitracks.recording.TrackUpdater;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Binds the TrackRecorder as the app's TrackUpdater.
 */
public final class TrackUpdaterFactory implements Factory<TrackUpdater> {
  private final AppModule module;

  private final Provider<TrackRecorder> recorderProvider;

  public TrackUpdaterFactory(AppModule module, Provider<TrackRecorder> recorderProvider) {
    this.module = module;
    this.recorderProvider = recorderProvider;
  }

  @Override
  public TrackUpdater get() {
    return module.provideTrackUpdater(recorderProvider.get());
  }

  public static TrackUpdaterFactory create(AppModule module, Provider<TrackRecorder> recorderProvider) {
    return new TrackUpdaterFactory(module, recorderProvider);
  }
}
