/*
 * Shows a recording summary of max speed, distance, vertical and duration on a watch screen, fed
 * by a SummaryPresenterImpl. The presenter lifecycle and the stub-inflation pattern follow the
 * speed screen. updateMetrics, updateDuration and updateRequiresLift return without effect until
 * the stub has inflated, while updateUnits parks its value for replay. Values that arrive during
 * ambient mode are held and shown on exit, and durationAsString turns a count of seconds into
 * hh:mm:ss.
 */
package com.telrivik.skitracks.summary;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.MetricsBundle;

public class SummaryFragment extends StateFragment implements SummaryPresenter.View {
	private final static String LOG_TAG = "SummaryFrag";

	private TextView status;
	private TextView maxSpeed;
	private TextView distance;
	private TextView duration;
	private TextView vertical;
	private TextView maxSpeedUnit;
	private TextView distanceUnit;
	private TextView verticalUnit;
	private TextView maxSpeedTitle;
	/** Unit setting received before the stub inflated; applied once it has. */
	private volatile Boolean pendingUnitsMetric;
	private TextView distanceTitle;
	private TextView verticalTitle;

	/**
	 * Metric strings that arrive during ambient mode; they are written to the views and cleared
	 * when ambient mode ends.
	 */
	private String ambientMaxSpeed;
	private String ambientDistance;
	private String ambientVertical;

	private SummaryPresenter summaryPresenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_summary, container, false);

		final WatchViewStub stub = (WatchViewStub) rootView.findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				status = (TextView) stub.findViewById(R.id.tv_fs_status);
				maxSpeed = (TextView) stub.findViewById(R.id.tv_fs_maxspeedvalue);
				distance = (TextView) stub.findViewById(R.id.tv_fs_distancevalue);
				vertical = (TextView) stub.findViewById(R.id.tv_fs_verticalvalue);
				duration = (TextView) stub.findViewById(R.id.tv_fs_duration);
				maxSpeedUnit = (TextView) stub.findViewById(R.id.tv_fs_maxspeedunit);
				distanceUnit = (TextView) stub.findViewById(R.id.tv_fs_distanceunit);
				verticalUnit = (TextView) stub.findViewById(R.id.tv_fs_verticalunit);
				maxSpeedTitle = (TextView) stub.findViewById(R.id.tv_fs_maxspeedtitle);
				distanceTitle = (TextView) stub.findViewById(R.id.tv_fs_distancetitle);
				verticalTitle = (TextView) stub.findViewById(R.id.tv_fs_verticaltitle);

				// Replays a parked unit setting once; the field is cleared first so it is not
				// applied again.
				Boolean pending = pendingUnitsMetric;
				if (pending != null) {
					pendingUnitsMetric = null;
					updateUnits(pending);
				}
			}
		});

		// The presenter must exist before onActivityCreated calls init on it.
		summaryPresenter = new SummaryPresenterImpl();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The hosting activity must be a WearActivity, because of the cast below.
		super.onActivityCreated(savedInstanceState);

		// initialize presenter
		summaryPresenter.init(getActivity(), this, ((WearActivity) getActivity()).getDataItemHandler());
	}

	@Override
	public void onResume() {
		super.onResume();

		summaryPresenter.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the presenter's listeners so that no updates arrive while the fragment is paused.
		summaryPresenter.pause();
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
		// Checked on the caller's thread before posting, so metrics that arrive before inflation
		// are dropped.
		if (maxSpeed == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Placeholders for a null bundle; vertical uses a single dash.
				String maxspeedStr = "-.-";
				String distanceStr = "-.-";
				String verticalStr = "-";

				if (metricsBundle != null) {
					maxspeedStr = metricsBundle.getMaxSpeed();
					distanceStr = metricsBundle.getDistance();
					verticalStr = metricsBundle.getMainVertical();
				}

				// check for ambient mode
				if (isAmbient) {
					ambientMaxSpeed = maxspeedStr;
					ambientDistance = distanceStr;
					ambientVertical = verticalStr;
				} else {
					maxSpeed.setText(maxspeedStr);
					distance.setText(distanceStr);
					vertical.setText(verticalStr);
				}
			}
		});
	}

	@Override
	public void updateDuration(final double durationVal) {
		if (duration == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the task.
				if (duration != null) {
					duration.setText(durationAsString(durationVal));
				}
			}
		});
	}

	@Override
	public void updateUnits(final boolean useMetric) {
		// A setting that arrives before inflation is parked here and applied by the inflation
		// listener.
		if (maxSpeedUnit == null) {
			pendingUnitsMetric = useMetric;
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (useMetric) {
					maxSpeedUnit.setText(R.string.units_speed_kmh);

					// The distance and vertical units are wrapped in parentheses around the
					// resource text.
					distanceUnit.setText(String.format("(%s)", getString(R.string.units_distance_km)));
					verticalUnit.setText(String.format("(%s)", getString(R.string.units_distance_m)));
				} else {
					maxSpeedUnit.setText(R.string.units_speed_mph);

					distanceUnit.setText(String.format("(%s)", getString(R.string.units_distance_mi)));
					verticalUnit.setText(String.format("(%s)", getString(R.string.units_distance_ft)));
				}
			}
		});
	}

	@Override
	public void updateRequiresLift(final boolean requiresLift) {
		if (verticalTitle == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requiresLift) {
					// Marks the vertical title with a down-pointing triangle (U+25BC) and a space;
					// Html.fromHtml(...).toString() yields plain text.
					verticalTitle.setText(Html.fromHtml(String.format("\u25bc %s", getString(R.string.statistics_vertical_vert))).toString());
				} else {
					verticalTitle.setText(R.string.statistics_vertical_vert);
				}
			}
		});
	}

	// overrides
	@Override
	public void updateForState(WearActivity.RecordingState state) {
		super.updateForState(state);

		// A stop resets the duration to 00:00:00 and the metrics to placeholders.
		if (state == WearActivity.RecordingState.STOPPED) {
			updateDuration(0.0);
			updateMetrics(null);
		}
	}

	// others
	public static String durationAsString(double duration) {
		// Floors the input, then peels off seconds, minutes and hours. For example, 3725.9 becomes
		// 3725, seconds 3725 % 60 = 5, totalMinutes (3725 − 5) / 60 = 62, minutes 62 % 60 = 2,
		// hours ((62 − 2) / 60) % 60 = 1, giving "01:02:05". Hours are also taken modulo 60, so
		// 216000 seconds gives 00:00:00.
		duration = Math.floor(duration);

		// The cast binds before %, so the remainder is taken on the int value.
		int seconds = (int) duration % 60;
		double totalMinutes = (duration - seconds) / 60.0;
		int minutes = (int) totalMinutes % 60;
		int hours = (int) ((totalMinutes - minutes) / 60.0) % 60;

		return (String.format("%02d:%02d:%02d", hours, minutes, seconds));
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
				// All views are assigned together in the inflation listener, so a non-null
				// duration means every field below is set.
				if (duration != null) {
					// Disable anti-aliased fonts when the screen is in ambient mode
					int ambientColor = getResources().getColor(R.color.light_grey);
					int ambientLabelColor = getResources().getColor(R.color.dark_grey);
					int activeColor = getResources().getColor(R.color.white);

					// In ambient mode, values turn light grey and labels dark grey, with
					// antialiasing off.
					if (ambientActive) {
						duration.setTextColor(ambientColor);
						duration.getPaint().setAntiAlias(false);
						maxSpeed.setTextColor(ambientColor);
						maxSpeed.getPaint().setAntiAlias(false);
						distance.setTextColor(ambientColor);
						distance.getPaint().setAntiAlias(false);
						vertical.setTextColor(ambientColor);
						vertical.getPaint().setAntiAlias(false);

						maxSpeedTitle.setTextColor(ambientLabelColor);
						maxSpeedTitle.getPaint().setAntiAlias(false);
						maxSpeedUnit.setTextColor(ambientLabelColor);
						maxSpeedUnit.getPaint().setAntiAlias(false);
						verticalTitle.setTextColor(ambientLabelColor);
						verticalTitle.getPaint().setAntiAlias(false);
						verticalUnit.setTextColor(ambientLabelColor);
						verticalUnit.getPaint().setAntiAlias(false);
						distanceTitle.setTextColor(ambientLabelColor);
						distanceTitle.getPaint().setAntiAlias(false);
						distanceUnit.setTextColor(ambientLabelColor);
						distanceUnit.getPaint().setAntiAlias(false);
					} else {
						// Values held during ambient mode are shown and then nulled, so a later
						// exit does not reapply them.
						if (ambientMaxSpeed != null) {
							maxSpeed.setText(ambientMaxSpeed);
							ambientMaxSpeed = null;
						}
						if (ambientDistance != null) {
							distance.setText(ambientDistance);
							ambientDistance = null;
						}
						if (ambientVertical != null) {
							vertical.setText(ambientVertical);
							ambientVertical = null;
						}

						duration.setTextColor(activeColor);
						duration.getPaint().setAntiAlias(true);
						maxSpeed.setTextColor(activeColor);
						maxSpeed.getPaint().setAntiAlias(true);
						distance.setTextColor(activeColor);
						distance.getPaint().setAntiAlias(true);
						vertical.setTextColor(activeColor);
						vertical.getPaint().setAntiAlias(true);

						// In active mode, labels go back to light grey and values to white.
						maxSpeedTitle.setTextColor(ambientColor);
						maxSpeedTitle.getPaint().setAntiAlias(true);
						maxSpeedUnit.setTextColor(ambientColor);
						maxSpeedUnit.getPaint().setAntiAlias(true);
						verticalTitle.setTextColor(ambientColor);
						verticalTitle.getPaint().setAntiAlias(true);
						verticalUnit.setTextColor(ambientColor);
						verticalUnit.getPaint().setAntiAlias(true);
						distanceTitle.setTextColor(ambientColor);
						distanceTitle.getPaint().setAntiAlias(true);
						distanceUnit.setTextColor(ambientColor);
						distanceUnit.getPaint().setAntiAlias(true);
					}
				}
			}
		});
	}
}
