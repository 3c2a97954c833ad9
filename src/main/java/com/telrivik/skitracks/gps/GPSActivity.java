/*
 * Displays the latest location fix (coordinates, altitude, accuracy and local time), or a warning
 * panel in its place when GPS is off or the battery monitoring check fails. While resumed, it is
 * the session manager's location callback, so onLocationUpdate feeds showLocation, and it starts
 * GPS if it is not already running. On pause it may stop GPS unless a recording is running or back
 * was pressed. Receivers follow the lifecycle: the battery receiver is registered in onResume and
 * removed in onPause, and the screen receiver is registered in onStart and removed in onStop.
 */
package com.telrivik.skitracks.gps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.singletons.AppSettings;
import com.telrivik.skitracks.singletons.LocationCallback;
import com.telrivik.skitracks.singletons.RecordingState;
import com.telrivik.skitracks.singletons.ScreenStateReceiver;
import com.telrivik.skitracks.singletons.SessionManager;
import com.telrivik.skitracks.singletons.SkiTracksApplication;
import com.telrivik.skitracks.utils.BatteryMonitorReceiver;
import com.telrivik.skitracks.utils.DateFormatter;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GPSActivity extends ActionBarActivity implements LocationCallback
{
	private ScreenStateReceiver screenReceiver;
	private BatteryMonitorReceiver batteryReceiver;
	/**
	 * Set only by the back key; once true, onPause no longer stops GPS and onResume skips the
	 * status checks and the GPS start.
	 */
	private boolean backPressed;

	public GPSActivity()
	{
		backPressed = false;
	}

	/**
	 * Reached through LocationCallback only between registerCallback in onResume and
	 * unregisterCallback in onPause.
	 */
	@Override
	public void onLocationUpdate(Location loc)
	{
		// getOffset is in milliseconds, so this is seconds, e.g. 3600000 ms gives 3600;
		// daylight saving at the fix time is included.
		double offset = TimeZone.getDefault().getOffset(loc.getTime())/1000;	
		showLocation(loc, offset);    	
	}

	public void showLocation(Location loc, double offset)
	{
		String metricsSuffix = SkiTracksApplication.getAppContext().getResources().getString(R.string.m);
		
		TextView textView = (TextView) findViewById(R.id.gps_latitude_value);
		textView.setText(String.format("%.4f", loc.getLatitude()));

		textView = (TextView) findViewById(R.id.gps_longitude_value);
		textView.setText(String.format("%.4f", loc.getLongitude()));

		textView = (TextView) findViewById(R.id.gps_altitude_value);
		textView.setText(String.format("%.0f", loc.getAltitude()) + " " + metricsSuffix);

		textView = (TextView) findViewById(R.id.gps_timestamp_value);		
		// The offset is in seconds and the (int) cast applies before the multiply, so 3600.0
		// becomes 3600 and then 3600000 ms for the fixed-offset zone used to format the fix time.
		textView.setText(DateFormatter.format(new DateTime(loc.getTime(), DateTimeZone.forOffsetMillis((int) offset * 1000))));

		textView = (TextView) findViewById(R.id.gps_accuracy_value);
		textView.setText("± " + String.format("%.0f", loc.getAccuracy()) + " " + metricsSuffix);
	}

	/**
	 * locationsDisabled swaps the status container for the warning container, and highAccuracy
	 * then only picks the message: true shows the locations-disabled text plus the settings
	 * button, false shows the battery-monitoring text and hides the button. When locationsDisabled
	 * is false, highAccuracy is ignored.
	 */
	public void updateStatusViews(boolean locationsDisabled, boolean highAccuracy)
	{
		if(locationsDisabled == true)
		{
			LinearLayout ll;
			ll = (LinearLayout)findViewById(R.id.gps_status_container);
			ll.setVisibility(View.GONE);

			ll = (LinearLayout)findViewById(R.id.locations_disabled_container);
			ll.setVisibility(View.VISIBLE);

			if(highAccuracy == true)
			{
				TextView textView = (TextView) findViewById(R.id.gps_warning_content);
				textView.setText(getResources().getString(R.string.locations_disabled_explanation));
				
				Button button = (Button) findViewById(R.id.change_settings_button);
				button.setVisibility(View.VISIBLE);
			}

			else
			{
				TextView textView = (TextView) findViewById(R.id.gps_warning_content);
				textView.setText(getResources().getString(R.string.battery_monitoring_below_explanation));
				
				Button button = (Button) findViewById(R.id.change_settings_button);
				button.setVisibility(View.GONE);
			}
		}

		else
		{
			LinearLayout ll;
			ll = (LinearLayout)findViewById(R.id.gps_status_container);
			ll.setVisibility(View.VISIBLE);

			ll = (LinearLayout)findViewById(R.id.locations_disabled_container);
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides returning the GPS provider state, this switches to the locations-disabled warning
	 * when the provider is off; an exception from the location manager counts as disabled.
	 */
	public boolean isGpsEnabled()
	{
		LocationManager lm = null;
		if(lm == null)
		{
			lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		}

		boolean gpsEnabled = false;
		try 
		{
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} 
		catch(Exception e) {}

		if(!gpsEnabled)
		{
			updateStatusViews(true, true);
			return false;
		}
		return true;
	}
	
	public void moreInfoPressed(View view)
	{	
		String url = getResources().getString(R.string.url_gps_info);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_activity_layout);

		// When GPS is off, isGpsEnabled has already shown the warning, so nothing else is set up.
		if(isGpsEnabled())
		{
			if(((SkiTracksApplication)SkiTracksApplication.getAppContext()).checkBatteryMonitoring())
			{
				updateStatusViews(false, false);
				
				// The stored last fix and its stored offset in seconds fill the views at once,
				// before any new update arrives.
				Location location = AppSettings.getInstance().getLastLocation();
				
				if(location != null)
				{
					showLocation(location, AppSettings.getInstance().getOffset());
				}
			}
			else
			{
				updateStatusViews(true, false);
			}
		}	
	}

	@Override
	public void onDestroy()
	{	
		super.onDestroy();		
	}

	/**
	 * Back sets backPressed before finish, so the following onPause leaves GPS running; false is
	 * returned for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{			
		case KeyEvent.KEYCODE_BACK:
			backPressed = true;
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onPause()
	{
		SkiTracksApplication.clearVisible();
		SessionManager.getInstance().unregisterCallback();

		if(!backPressed)
		{
			// GPS is stopped only when settings allow it and no recording is in progress, so an
			// active recording keeps receiving fixes.
			if(AppSettings.getInstance().shouldStopGps())
			{
				if(SessionManager.getInstance().recordingState != RecordingState.RECORDING)
				{
					AppSettings.getInstance().stopGps();
				}
			}
		}
		
		// Undoes the registration made at the end of onResume.
		unregisterReceiver(batteryReceiver);
		batteryReceiver = null;

		super.onPause();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SkiTracksApplication.setVisible();
		SessionManager.getInstance().registerCallback(this);

		if(!backPressed)
		{
			if(isGpsEnabled())
			{
				if(((SkiTracksApplication)SkiTracksApplication.getAppContext()).checkBatteryMonitoring())
				{
					updateStatusViews(false, false);
					
					// The gpsRunning check keeps repeated resumes from starting GPS again.
					if(AppSettings.getInstance().gpsRunning == false)
					{
						AppSettings.getInstance().startGps();
					}
				}
				else
				{
					updateStatusViews(true, false);
				}
			}
			
		}

		// The battery receiver listens only for the app's own battery-monitoring action and is
		// given this activity.
		IntentFilter batteryLevelFilter = new IntentFilter();
		batteryLevelFilter.addAction("com.telrivik.skitracks.batterymonitoring");

		batteryReceiver = new BatteryMonitorReceiver(this);

		registerReceiver(batteryReceiver, batteryLevelFilter);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Screen on, off and user-present broadcasts are received between onStart and onStop.
		IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);

		screenReceiver = new ScreenStateReceiver(null);

		registerReceiver(screenReceiver, screenIntentFilter);	
	}

	@Override
	public void onStop()
	{
		unregisterReceiver(screenReceiver);
		screenReceiver = null;
		
		super.onStop();	
	}
	
	/**
	 * Opens the system Settings screen as a new task, clearing any task that screen already had.
	 */
	public void settingsPressed(View view)
	{
		startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
}
