/*
 * Shows the app's preference screen from an XML resource and hides the test mode category until
 * test mode is unlocked. Unit changes are announced as a local broadcast carrying a metric flag.
 */
package com.telrivik.skitracks.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.utils.AppPreferences;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // remove the test mode settings if test mode is disabled
        if( ! AppPreferences.isTestModeUnlocked(getActivity())) {
            // This runs after onCreate has loaded the XML, so the test_mode category exists to be
            // removed.
            PreferenceScreen p = getPreferenceScreen();
            p.removePreference((PreferenceCategory)getPreferenceScreen().
                    findPreference("test_mode"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.all_preferences);
        // SettingsManager and WearSync follow the units through this local broadcast.
        findPreference("unit_preference").setOnPreferenceChangeListener((preference, newValue) -> {
            // The extra is true only for the value "Metric"; any other value, including null,
            // sends false.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("unit_preference_changed")
                    .putExtra("unit_preference", "Metric".equals(newValue)));
            // Returning true lets the preference store the new value.
            return true;
        });
    }
}
