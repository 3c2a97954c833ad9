/*
 * Sets the package-private recordingController field of the wearable listener service;
 * ServiceInjectorImpl calls it.
 */
package com.telrivik.skitracks.appwear;

import com.telrivik.skitracks.recording.RecordingController;

public final class ServiceMembersInjector {

  public static void injectRecordingController(SkiTracksWearableListenerService instance, RecordingController recordingController) {
    instance.recordingController = recordingController;
  }
}
