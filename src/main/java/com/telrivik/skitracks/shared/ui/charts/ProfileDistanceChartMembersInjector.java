/*
 * Assigns the chart's settingsManager field directly, which requires that field to be visible
 * within this package.
 */
package com.telrivik.skitracks.shared.ui.charts;

import com.telrivik.skitracks.settings.SettingsManager;

public final class ProfileDistanceChartMembersInjector {
  public static void injectSettings(ProfileDistanceChart instance, SettingsManager settings) {
    instance.settingsManager = settings;
  }
}
