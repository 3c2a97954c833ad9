package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.database.TrackPhotoManager;

import dagger.internal.Factory;

/**
 * Despite its name, this produces the TrackPhotoManager.
 */
public final class TimerFactory implements Factory<TrackPhotoManager> {
  private final AppModule module;

  public TimerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TrackPhotoManager get() {
    return module.provideTrackPhotoManager();
  }

  public static TimerFactory create(AppModule module) {
    return new TimerFactory(module);
  }
}
