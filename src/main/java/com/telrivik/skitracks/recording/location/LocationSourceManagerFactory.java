/*
 * Stateless Dagger factory for LocationSourceManager. It needs no providers, so one shared
 * instance is created when the class loads and returned by getInstance.
 */
package com.telrivik.skitracks.recording.location;

import dagger.internal.Factory;

/**
 * Only the factory is a singleton; each get returns a new LocationSourceManager.
 */
public final class LocationSourceManagerFactory implements Factory<LocationSourceManager> {
  private static final LocationSourceManagerFactory INSTANCE = new LocationSourceManagerFactory();

  @Override
  public LocationSourceManager get() {
    return new LocationSourceManager();
  }

  public static LocationSourceManagerFactory getInstance() {
    return INSTANCE;
  }
}
