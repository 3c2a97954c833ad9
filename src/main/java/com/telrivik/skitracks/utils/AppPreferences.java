/*
 * Reads and writes app settings in the default shared preferences, and each getter supplies its
 * own default when the key is absent. isMetricUnits takes its context from the application, while
 * the other methods use the context the caller passes in.
 */
package com.telrivik.skitracks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.CoreApplication;

/**
 * This is a simple wrapper around the default shared preferences.
 */
public class AppPreferences {

    public static boolean isMetricUnits() {
        SharedPreferences preferences = getPreferences(CoreApplication.getAppContext());

        String unitPreference = preferences.getString("unit_preference", "Metric");
        boolean metric;
        // Only the exact, case-sensitive string "Metric" counts as metric, so any other stored
        // value means non-metric; a missing key falls back to metric.
        if (unitPreference.equals("Metric")) {
            metric = true;
        } else {
            metric = false;
        }

        return metric;
    }

    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }

    public static boolean isBatteryMonitoringEnabled(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Battery monitoring defaults to on, while the other boolean flags here default to off.
        boolean enabled = preferences.getBoolean("battery_monitoring_preference", true);
        return enabled;
    }

    public static boolean isHighResGpsEnabled(Context context) {
        SharedPreferences preferences = getPreferences(context);
        boolean enabled = preferences.getBoolean("gps_high_res", false);
        return enabled;
    }

    public static boolean isRawDataOutputEnabled(Context context) {
        SharedPreferences preferences = getPreferences(context);
        boolean enabled = preferences.getBoolean("test_raw_data_output", false);
        return enabled;
    }

    public static boolean isTestModeUnlocked(Context context) {
        SharedPreferences preferences = getPreferences(context);
        boolean enabled = preferences.getBoolean("test_mode_unlocked", false);
        return enabled;
    }

    public static void unlockTestMode(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("test_mode_unlocked", true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isTestModeUnlocked returns true straight after this call.
        editor.apply();
    }

    public static int getBatteryMonitoringLevel(Context context) {
        // The level is stored as a string with default "30"; Integer.valueOf throws
        // NumberFormatException for a non-numeric value such as "30%".
        int level = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("battery_monitoring_level_preference", "30"));
        return level;
    }
}
