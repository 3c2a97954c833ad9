/*
 * Activity that shows SettingsFragment as its whole content by placing it in android.R.id.content
 * on first creation.
 */
package com.telrivik.skitracks.settings;

import android.os.Bundle;

import com.telrivik.skitracks.TrackingActivity;

/**
 * Hosts the preferences screen opened from the main drawer.
 */
public class SettingsActivity extends TrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the activity is ready before the transaction.
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
