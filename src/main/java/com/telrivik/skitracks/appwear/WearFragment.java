/*
 * Inflates a screen with one toggle button that mirrors whether the wear device is enabled. The
 * device is taken from the device manager's map under AppWearDevice.KEY, and changes to the toggle
 * go to a WearCheckedListener given this fragment.
 */
package com.telrivik.skitracks.appwear;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telrivik.skitracks.R;
import com.telrivik.externaldevices.DeviceManager;

public class WearFragment extends Fragment
{
	@InjectView(R.id.tb_w_enabled)
    ToggleButton mTBEnabled;
	
	AppWearDevice device;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wear, container, false);
		
		ButterKnife.inject(this, view);
		
		device = (AppWearDevice)DeviceManager.getInstance().getDevices().get(AppWearDevice.KEY);
		
		// The checked state is set before the listener is attached, so this initial sync does not
		// reach the listener.
		mTBEnabled.setChecked(device.isEnabled());
		mTBEnabled.setOnCheckedChangeListener(new WearCheckedListener(this));
		
		return view;
	}

}
