/*
 * Adapts AppModule.provideLocalTrackStorage to a Factory. It needs no other providers, and each
 * get returns the new storage the module creates.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import dagger.internal.Factory;

/**
 * Produces the LocalTrackStorage.
 */
public final class LocalTrackStorageFactory implements Factory<LocalTrackStorage> {
  private final AppModule module;

  public LocalTrackStorageFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public LocalTrackStorage get() {
    return module.provideLocalTrackStorage();
  }

  public static LocalTrackStorageFactory create(AppModule module) {
    return new LocalTrackStorageFactory(module);
  }
}
