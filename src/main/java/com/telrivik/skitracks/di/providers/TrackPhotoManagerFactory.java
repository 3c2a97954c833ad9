/*
 * Adapts AppModule.provideTrackPhotoManager to a Factory with no dependencies. Each get goes
 * through the module to TrackPhotoManager.getInstance instead of constructing a manager.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.database.TrackPhotoManager;

import dagger.internal.Factory;

/**
 * Produces the TrackPhotoManager.
 */
public final class TrackPhotoManagerFactory implements Factory<TrackPhotoManager> {
  private final AppModule module;

  public TrackPhotoManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TrackPhotoManager get() {
    return module.provideTrackPhotoManager();
  }

  public static TrackPhotoManagerFactory create(AppModule module) {
    return new TrackPhotoManagerFactory(module);
  }
}
