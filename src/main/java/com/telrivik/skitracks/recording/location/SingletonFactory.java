package com.telrivik.skitracks.recording.location;

import dagger.internal.Factory;

/**
 * Only the factory is a singleton; each get returns a new LocationSourceManager.
 */
public final class SingletonFactory implements Factory<LocationSourceManager> {
  private static final SingletonFactory INSTANCE = new SingletonFactory();

  @Override
  public LocationSourceManager get() {
    return new LocationSourceManager();
  }

  public static SingletonFactory getInstance() {
    return INSTANCE;
  }
}
