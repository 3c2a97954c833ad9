/*
 * Dagger factory for RecordingLifecycleController that stores one context provider and reads it
 * only when get runs.
 */
package com.telrivik.skitracks.recording.lifecycle;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Produces RecordingLifecycleController instances.
 */
public final class RecordingLifecycleControllerFactory implements Factory<RecordingLifecycleController> {
  private final Provider<Context> contextProvider;

  public RecordingLifecycleControllerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingLifecycleController get() {
    // A new controller is built on every get call; nothing is cached.
    return new RecordingLifecycleController(contextProvider.get());
  }

  /**
   * Static form of the constructor. The provider passed in is kept as it is, without wrapping or
   * caching.
   */
  public static RecordingLifecycleControllerFactory create(Provider<Context> contextProvider) {
    return new RecordingLifecycleControllerFactory(contextProvider);
  }
}
