/*
 * Shows the Pebble settings screen: onCreateView inflates the layout, binds the toggles through
 * ButterKnife, then fetches the PebbleDevice stored under PebbleDevice.KEY in the DeviceManager
 * and copies its enabled and sports flags into the toggles. Only after that are the change
 * listeners attached, each given this fragment.
 */
package com.telrivik.skitracks.pebble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.telrivik.externaldevices.DeviceManager;
import com.telrivik.skitracks.R;

public class PebbleFragment extends Fragment {

    /**
     * Looked up again on every onCreateView; it is null when no device is stored under
     * PebbleDevice.KEY, and then both toggles keep the states their layout gives them.
     */
    PebbleDevice pebbleSettings;

    // View fields
    @InjectView(R.id.tb_p_enabled) ToggleButton mTBEnable;
    @InjectView(R.id.tb_p_sports) ToggleButton mTBSports;
    @OnClick(R.id.btn_fp_install_companion) public void installCompanionClicked(View v) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_pebble, container, false);

        // Link butterknife
        ButterKnife.inject(this, v);

        // Get the pebble settings
        pebbleSettings = (PebbleDevice) (DeviceManager.getInstance().getDevices().get(PebbleDevice.KEY));

        // Configure view
        if (pebbleSettings != null) {
            // Enable toggle button
            mTBEnable.setChecked(pebbleSettings.isEnabled());
            // When the device is disabled, the sports toggle is greyed out and its checked state
            // is left as the layout set it.
            if (pebbleSettings.isEnabled()) {
                // Sports toggle button
                if (pebbleSettings.isSportsEnabled()) {
                    this.mTBSports.setChecked(true);
                }
                else {
                    this.mTBSports.setChecked(false);
                }
            }
            else {
                // Disable the Sports button
                this.mTBSports.setEnabled(false);
            }
        }

        // Set Listeners
        mTBEnable.setOnCheckedChangeListener(new PebbleEnableListener(this));
        // The listeners go on last so that the setChecked calls above do not trigger them.
        mTBSports.setOnCheckedChangeListener(new PebbleSportsListener(this));

        // Return the view
        return v;
    }

}
