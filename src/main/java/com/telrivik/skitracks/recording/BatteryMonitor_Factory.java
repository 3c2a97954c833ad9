/*
 * Dagger factory for BatteryMonitor. Each get call pulls a NotificationHelper from the provider
 * and builds a new monitor, so callers get separate instances, each with its own fired field.
 */
package com.telrivik.skitracks.recording;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.telrivik.skitracks.notification.NotificationHelper;

public final class BatteryMonitor_Factory implements Factory<BatteryMonitor> {
  private final Provider<NotificationHelper> notifierProvider;

  public BatteryMonitor_Factory(Provider<NotificationHelper> notifierProvider) {
    this.notifierProvider = notifierProvider;
  }

  @Override
  public BatteryMonitor get() {
    return new BatteryMonitor(notifierProvider.get());
  }

  public static BatteryMonitor_Factory create(Provider<NotificationHelper> notifierProvider) {
    return new BatteryMonitor_Factory(notifierProvider);
  }
}
