/*
 * Assigns the controller to the receiver's package-private field, with no null check, so that
 * field must stay visible within this package.
 */
package com.telrivik.skitracks.recording;

public final class NotificationReceiver_MembersInjector {

  public static void injectTrackingController(
      NotificationReceiver instance, RecordingController trackingController) {
    instance.trackingController = trackingController;
  }
}
