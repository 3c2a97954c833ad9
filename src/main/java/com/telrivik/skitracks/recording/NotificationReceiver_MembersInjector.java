package com.telrivik.skitracks.recording;

import c.b_2;

/**
 * Sets the receiver's injected controller field directly.
 */
public final class NotificationReceiver_MembersInjector
    implements b_2<NotificationReceiver> {

  public static void injectTrackingController(
      NotificationReceiver instance, RecordingController trackingController) {
    instance.trackingController = trackingController;
  }
}
