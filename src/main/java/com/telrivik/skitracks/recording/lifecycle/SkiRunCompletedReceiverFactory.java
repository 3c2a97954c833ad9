package com.telrivik.skitracks.recording.lifecycle;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Despite its name, this produces RecordingLifecycleController instances.
 */
public final class SkiRunCompletedReceiverFactory implements Factory<RecordingLifecycleController> {
  private final Provider<Context> contextProvider;

  public SkiRunCompletedReceiverFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingLifecycleController get() {
    // A new controller is built on every get call; nothing is cached.
    return new RecordingLifecycleController(contextProvider.get());
  }

  public static SkiRunCompletedReceiverFactory create(Provider<Context> contextProvider) {
    return new SkiRunCompletedReceiverFactory(contextProvider);
  }
}
