/*
 * Setters for the four @Inject fields of LocationTrackingService. Each writes the package-private
 * field directly with no null check, so those fields must stay non-private and in this package.
 * They only set references, so any order of calls works.
 */
package com.telrivik.skitracks.recording;

import com.telrivik.skitracks.notification.NotificationHelper;
import com.telrivik.skitracks.recording.location.LocationSourceManager;

public final class LocationTrackingService_MembersInjector {

  public static void injectNotifier(LocationTrackingService instance, NotificationHelper notifier) {
    instance.notifier = notifier;
  }

  public static void injectTrackingController(
      LocationTrackingService instance, RecordingController trackingController) {
    instance.trackingController = trackingController;
  }

  public static void injectTrackSourceProvider(
      LocationTrackingService instance, LocationSourceManager trackSourceProvider) {
    instance.trackSourceProvider = trackSourceProvider;
  }

  public static void injectBatteryMonitor(
      LocationTrackingService instance, BatteryMonitor batteryMonitor) {
    instance.batteryMonitor = batteryMonitor;
  }
}
