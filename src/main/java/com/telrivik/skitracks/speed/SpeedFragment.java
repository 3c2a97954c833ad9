/*
 * Shows the maximum and average speed on a watch screen, fed by a SpeedPresenterImpl that pushes
 * metrics, units and recording state into it. The inner views come from a WatchViewStub that fills
 * them in later through a callback, so each update is posted to the main looper and checks for
 * null views first. A unit setting that arrives too early is parked in pendingUnitsMetric and
 * replayed once the stub has inflated. The presenter is created in onCreateView, initialised in
 * onActivityCreated, and started and stopped in onResume and onPause, and that order must hold.
 * While the inherited isAmbient flag is set, new speeds are held back and shown when ambient mode
 * ends.
 */
package com.telrivik.skitracks.speed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.MetricsBundle;

public class SpeedFragment extends StateFragment implements SpeedPresenter.View {
	private final static String LOG_TAG = "SpeedFrag";

	private TextView status;
	private TextView maxSpeed;
	private TextView avgSpeed;
	private TextView maxSpeedUnit;
	private TextView avgSpeedUnit;
	private TextView maxSpeedTitle;
	private TextView avgSpeedTitle;
	/** Unit setting received before the stub inflated; applied once it has. */
	private Boolean pendingUnitsMetric;

	/**
	 * Speed strings that arrive during ambient mode; they are written to the views and cleared
	 * when updateUIForAmbient(false) runs.
	 */
	private String ambientMaxSpeed;
	private String ambientAvgSpeed;

	private SpeedPresenter speedPresenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_speed, container, false);

		// The TextView fields stay null until the listener below runs, so every method that
		// touches them must tolerate null.
		final WatchViewStub stub = (WatchViewStub) rootView.findViewById(R.id.watch_view_stub);
		// Each newly created view starts out of ambient mode.
		isAmbient = false;
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				status = (TextView) stub.findViewById(R.id.tv_fsp_status);
				maxSpeed = (TextView) stub.findViewById(R.id.tv_fsp_maxspeedvalue);
				avgSpeed = (TextView) stub.findViewById(R.id.tv_fsp_avg);
				maxSpeedUnit = (TextView) stub.findViewById(R.id.tv_fsp_maxspeedunit);
				avgSpeedUnit = (TextView) stub.findViewById(R.id.tv_fsp_avg_units);
				maxSpeedTitle = (TextView) stub.findViewById(R.id.tv_fsp_maxspeedtitle);
				avgSpeedTitle = (TextView) stub.findViewById(R.id.tv_fsp_avg_title);

				// Replays a unit change that updateUnits parked while maxSpeedUnit was still null;
				// the field is cleared first so the setting is applied only once.
				Boolean pending = pendingUnitsMetric;
				if (pending != null) {
					pendingUnitsMetric = null;
					updateUnits(pending);
				}
			}
		});

		// The presenter must exist before onActivityCreated calls init on it.
		speedPresenter = new SpeedPresenterImpl();
		setStateText(getString(R.string.state_title_speeds));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The hosting activity must be a WearActivity, because init below casts it to reach the
		// shared DataItemHandler.
		super.onActivityCreated(savedInstanceState);

		// initialize presenter
		speedPresenter.init(getActivity(), this, ((WearActivity) getActivity()).getDataItemHandler());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts the presenter's listeners and pushes the last known state, metrics and units back
		// into this view.
		speedPresenter.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops both presenter listeners so that no updates arrive while the fragment is paused.
		speedPresenter.pause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public TextView getStatusText() {
		return status;
	}

	// implementations required for presenter interface
	@Override
	public void updateMetrics(final MetricsBundle metricsBundle) {
		// TextViews may only be changed on the UI thread, so the work is posted to the main looper
		// and this method can be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The placeholder shown when the bundle is null, as after a recording stops.
				String maxspeedStr = "-.-";
				String avgspeedStr = "-.-";

				if (metricsBundle != null) {
					maxspeedStr = metricsBundle.getMaxSpeed();
					avgspeedStr = metricsBundle.getAvgSpeed();
				}

				// check for ambient mode
				if (isAmbient) {
					ambientMaxSpeed = maxspeedStr;
					ambientAvgSpeed = avgspeedStr;
				} else if (maxSpeed != null) {
					maxSpeed.setText(maxspeedStr);
					avgSpeed.setText(avgspeedStr);
				}
			}
		});
	}

	@Override
	public void updateUnits(final boolean useMetric) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This check runs inside the posted task, so a stub that inflates between the call
				// and the task still gets the setting directly.
				if (maxSpeedUnit == null) {
					pendingUnitsMetric = useMetric;
					return;
				}
				if (useMetric) {
					maxSpeedUnit.setText(R.string.units_speed_kmh);
					avgSpeedUnit.setText(getString(R.string.units_speed_kmh));
				} else {
					maxSpeedUnit.setText(R.string.units_speed_mph);
					avgSpeedUnit.setText(getString(R.string.units_speed_mph));
				}
			}
		});
	}


	// overrides
	@Override
	public void updateForState(WearActivity.RecordingState state) {
		super.updateForState(state);

		// A stopped recording resets both speeds to the placeholder through updateMetrics(null).
		if (state == WearActivity.RecordingState.STOPPED) {
			updateMetrics(null);
		}
	}


	// ambient-related functions
	@Override
	public boolean isAmbient() { return isAmbient; }

	@Override
	public void updateUIForAmbient(final boolean ambientActive) {
		super.updateUIForAmbient(ambientActive);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// There is nothing to restyle until the stub has inflated.
				if (maxSpeed != null) {
					// Disable anti-aliased fonts when the screen is in ambient mode
					int ambientColor = getResources().getColor(R.color.light_grey);
					int ambientLabelColor = getResources().getColor(R.color.dark_grey);
					int activeColor = getResources().getColor(R.color.white);

					// In ambient mode, values turn light grey and labels dark grey, with
					// antialiasing off.
					if (ambientActive) {
						maxSpeed.setTextColor(ambientColor);
						maxSpeed.getPaint().setAntiAlias(false);
						avgSpeed.setTextColor(ambientColor);
						avgSpeed.getPaint().setAntiAlias(false);

						maxSpeedTitle.setTextColor(ambientLabelColor);
						maxSpeedTitle.getPaint().setAntiAlias(false);
						maxSpeedUnit.setTextColor(ambientLabelColor);
						maxSpeedUnit.getPaint().setAntiAlias(false);
						avgSpeedTitle.setTextColor(ambientLabelColor);
						avgSpeedTitle.getPaint().setAntiAlias(false);
						avgSpeedUnit.setTextColor(ambientLabelColor);
						avgSpeedUnit.getPaint().setAntiAlias(false);
					} else {
						// Speeds held during ambient mode are shown now and then nulled, so a
						// later exit does not reapply old text.
						if (ambientMaxSpeed != null) {
							maxSpeed.setText(ambientMaxSpeed);
							ambientMaxSpeed = null;
						}
						if (ambientAvgSpeed != null) {
							avgSpeed.setText(ambientAvgSpeed);
							ambientAvgSpeed = null;
						}

						maxSpeed.setTextColor(activeColor);
						maxSpeed.getPaint().setAntiAlias(true);
						avgSpeed.setTextColor(activeColor);
						avgSpeed.getPaint().setAntiAlias(true);

						// In active mode, labels take the light grey that values had in ambient
						// mode, and values turn white.
						maxSpeedTitle.setTextColor(ambientColor);
						maxSpeedTitle.getPaint().setAntiAlias(true);
						maxSpeedUnit.setTextColor(ambientColor);
						maxSpeedUnit.getPaint().setAntiAlias(true);
						avgSpeedTitle.setTextColor(ambientColor);
						avgSpeedTitle.getPaint().setAntiAlias(true);
						avgSpeedUnit.setTextColor(ambientColor);
						avgSpeedUnit.getPaint().setAntiAlias(true);
					}
				}
			}
		});
	}
}
