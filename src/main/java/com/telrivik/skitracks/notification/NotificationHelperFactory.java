/*
 * Dagger factory for NotificationHelper. The two providers are stored at construction and read
 * only when get runs, so building the factory touches neither the context nor the recording
 * controller.
 */
package com.telrivik.skitracks.notification;

import android.content.Context;

import com.telrivik.skitracks.recording.RecordingController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new NotificationHelper from the context and recording controller providers on every get
 * call.
 */
public final class NotificationHelperFactory implements Factory<NotificationHelper> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingController> recordingServiceProvider;

  /**
   * Neither provider is checked for null here. A null one fails only at the first get call, with a
   * NullPointerException.
   */
  public NotificationHelperFactory(Provider<Context> contextProvider, Provider<RecordingController> recordingServiceProvider) {
    this.contextProvider = contextProvider;
    this.recordingServiceProvider = recordingServiceProvider;
  }

  @Override
  public NotificationHelper get() {
    // Each provider is asked once per call, so the helper gets whatever instances those providers
    // hand out.
    return new NotificationHelper(contextProvider.get(), recordingServiceProvider.get());
  }

  /**
   * Static equivalent of the constructor, so callers can build the factory without writing new.
   */
  public static NotificationHelperFactory create(Provider<Context> contextProvider, Provider<RecordingController> recordingServiceProvider) {
    return new NotificationHelperFactory(contextProvider, recordingServiceProvider);
  }

}
