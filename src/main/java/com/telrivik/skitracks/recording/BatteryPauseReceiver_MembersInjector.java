/*
 * Writes the controller straight into the receiver's package-private field, so that field must
 * stay non-private.
 */
package com.telrivik.skitracks.recording;

public final class BatteryPauseReceiver_MembersInjector {

  public static void injectTrackingController(
      BatteryPauseReceiver instance, RecordingController trackingController) {
    instance.trackingController = trackingController;
  }
}
