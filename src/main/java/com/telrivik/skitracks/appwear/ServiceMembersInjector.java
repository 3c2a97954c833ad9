package com.telrivik.skitracks.appwear;

import c.b_2;

import com.telrivik.skitracks.recording.RecordingController;

public final class ServiceMembersInjector implements b_2<SkiTracksWearableListenerService> {

  /**
   * Writes the package-visible field; call it before any recording command is handled.
   */
  public static void injectRecordingController(SkiTracksWearableListenerService instance, RecordingController recordingController) {
    instance.recordingController = recordingController;
  }
}
