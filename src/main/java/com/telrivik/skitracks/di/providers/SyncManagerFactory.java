package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import dagger.internal.Factory;

/**
 * Despite its name, this produces the LocalTrackStorage.
 */
public final class SyncManagerFactory implements Factory<LocalTrackStorage> {
  private final AppModule module;

  public SyncManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public LocalTrackStorage get() {
    return module.provideLocalTrackStorage();
  }

  public static SyncManagerFactory create(AppModule module) {
    return new SyncManagerFactory(module);
  }
}
