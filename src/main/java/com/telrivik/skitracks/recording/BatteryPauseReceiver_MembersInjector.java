package com.telrivik.skitracks.recording;

import c.b_2;

/**
 * Sets the injected field directly, which is why that field cannot be private.
 */
public final class BatteryPauseReceiver_MembersInjector
    implements b_2<BatteryPauseReceiver> {

  public static void injectTrackingController(
      BatteryPauseReceiver instance, RecordingController trackingController) {
    instance.trackingController = trackingController;
  }
}
