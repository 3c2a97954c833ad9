/*
 * Shows live ski-track statistics on a watch screen: duration, max speed, distance, vertical,
 * altitude and run count, all fed by local broadcasts. The Receiver routes each broadcast action
 * to an update method. That method hops to the main looper, records the value in a static cache
 * and writes it to the views if they exist yet. The static cache outlives fragment instances and
 * can also be filled through the static setters, so a freshly inflated layout replays the last
 * known values. Broadcasts are only received between onStart and onStop.
 */
package com.telrivik.skitracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StatsFragment extends Fragment {
    /**
     * Static, so the last values survive view recreation and new fragment instances; the posted
     * runnables read and write them on the main thread.
     */
    private static Bundle mLastMetricsData;
    private static String mLastDuration, mLastAltitude;
    private static boolean mLastIsMetric;
    private static boolean mLastLiftActivity;
    /**
     * View references stay null until the stub's layout inflates, which is why every update method
     * checks for null before touching them.
     */
    private TextView mTVDuration;
    private TextView mTVMaxSpeed;
    private TextView mTVDistance;
    private TextView mTVVertical;
    private TextView mTVAltitude;
    private TextView mTVRuns;
    private TextView mTVMaxSpeedTitle;
    private TextView mTVDistanceTitle;
    private TextView mTVVerticalTitle;
    private TextView mTVAltitudeTitle;
    private TextView mTVRunsTitle;
    private TextView mTVMaxSpeedUnit;
    private TextView mTVDistanceUnit;
    private TextView mTVVerticalUnit;
    private TextView mTVAltitudeUnit;
    /**
     * One receiver instance serves all five actions, so one unregister call can remove it.
     */
    private Receiver mReceiver = new Receiver();

    @Override
    public void onStart() {
        super.onStart();

        // Register receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.telrivik.skitracks.wear.trackmetricsupdate"));
        // Each action gets its own filter on the same receiver; the single unregister in onStop
        // removes every one of them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.telrivik.skitracks.wear.trackdurationupdate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.telrivik.skitracks.wear.trackaltitudeupdate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.telrivik.skitracks.wear.unitsupdate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.telrivik.skitracks.wear.activityupdate"));
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so updates sent while stopped are not received
        // and the caches keep only earlier values or those set through the setters.
        super.onStop();

        // Un-register receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_stats, container, false);

        // The stub inflates its round or rectangular layout later, so view lookups must wait for
        // this listener rather than happen right after inflating.
        WatchViewStub stub = (WatchViewStub) v.findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTVDuration = (TextView) stub.findViewById(R.id.tv_fs_duration);
                mTVMaxSpeed = (TextView) stub.findViewById(R.id.tv_fs_maxspeedvalue);
                mTVDistance = (TextView) stub.findViewById(R.id.tv_fs_distancevalue);
                mTVVertical = (TextView) stub.findViewById(R.id.tv_fs_verticalvalue);
                mTVAltitude = (TextView) stub.findViewById(R.id.tv_fs_altitudevalue);
                mTVRuns = (TextView) stub.findViewById(R.id.tv_fs_runsvalue);

                mTVMaxSpeedUnit = (TextView) stub.findViewById(R.id.tv_fs_maxspeedunit);
                mTVDistanceUnit = (TextView) stub.findViewById(R.id.tv_fs_distanceunit);
                mTVVerticalUnit = (TextView) stub.findViewById(R.id.tv_fs_verticalunit);
                mTVAltitudeUnit = (TextView) stub.findViewById(R.id.tv_fs_altitudeunit);

                mTVVerticalTitle = (TextView) stub.findViewById(R.id.tv_fs_verticaltitle);
                mTVRunsTitle = (TextView) stub.findViewById(R.id.tv_fs_runstitle);

                // Replays the cached values into the newly found views. This call posts, so it
                // runs after this callback returns; a null cache leaves the metric fields as the
                // layout defines them.
                updateMetrics(mLastMetricsData);

                // Set directly, because this listener already runs on the UI thread.
                if (mLastDuration != null) {
                    mTVDuration.setText(mLastDuration);
                }

                if (mLastAltitude != null) {
                    mTVAltitude.setText(mLastAltitude);
                }

                // Units are cached as a bare boolean, so a bundle is rebuilt under the key
                // updateUnits reads; with nothing stored, the static default false selects
                // imperial units.
                Bundle unitsBundle = new Bundle();
                unitsBundle.putBoolean("unit_preference", mLastIsMetric);

                updateUnits(unitsBundle);

            }
        });

        return v;
    }

    /**
     * Each update posts to the main looper because views may only be touched on the UI thread. The
     * views may still be null before the stub inflates; values are then only cached.
     */
    private void updateMetrics(final Bundle metrics) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other updates, a null bundle is cached too, so a later inflation
                // replays nothing for these fields.
                mLastMetricsData = metrics;

                if (metrics != null && mTVMaxSpeed != null) {
                    mTVMaxSpeed.setText(metrics.getString("wear_max_speed"));
                    mTVDistance.setText(metrics.getString("wear_distance"));
                    mTVVertical.setText(metrics.getString("wear_vertical"));
                    // getInt gives 0 when the key is missing, so such a bundle shows "0" runs.
                    mTVRuns.setText(Integer.valueOf(metrics.getInt("wear_runs")).toString());

                }
            }
        });
    }

    private void updateDuration(final Bundle duration) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null bundle is ignored and the previously cached duration stays in place.
                if (duration != null) {
                    String durationString = duration.getString("wear_duration");
                    mLastDuration = durationString;
                    if (mTVDuration != null) {
                        mTVDuration.setText(durationString);
                    }
                }
            }
        });
    }

    private void updateAltitude(final Bundle altitude) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same pattern as duration: cache first, then show the value only if the view
                // exists.
                if (altitude != null) {
                    String altitudeString = altitude.getString("wear_altitude");
                    mLastAltitude = altitudeString;
                    if (mTVAltitude != null) {
                        mTVAltitude.setText(altitudeString);
                    }
                }
            }
        });
    }

    private void updateUnits(final Bundle units) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (units != null) {
                    boolean isMetric = units.getBoolean("unit_preference");
                    // The preference is cached before the view check so it is replayed at the next
                    // inflation; checking one unit view is enough because all four are looked up
                    // in the same callback.
                    mLastIsMetric = isMetric;
                    if (mTVMaxSpeedUnit == null) {
                        return;
                    }
                    // Metric gives km/h, km, m, m; imperial gives mph, mi, ft, ft. Vertical and
                    // altitude always share one unit.
                    if (isMetric) {
                        mTVMaxSpeedUnit.setText("km/h");
                        mTVDistanceUnit.setText("km");
                        mTVVerticalUnit.setText("m");
                        mTVAltitudeUnit.setText("m");
                    } else {
                        mTVMaxSpeedUnit.setText("mph");
                        mTVDistanceUnit.setText("mi");
                        mTVVerticalUnit.setText("ft");
                        mTVAltitudeUnit.setText("ft");
                    }
                }
            }
        });
    }

    private void updateLiftActivity(final Bundle activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    boolean activityRequiresLift = activity.getBoolean("wear_activity_requires_lift");
                    // Cached before the view check, like the other updates.
                    mLastLiftActivity = activityRequiresLift;
                    if (mTVVerticalTitle == null) {
                        return;
                    }
                    if (activityRequiresLift) {
                        // Html.fromHtml followed by toString yields plain text with the
                        // down-triangle marker. Lift-served activities get this marker and a
                        // visible run count.
                        mTVVerticalTitle.setText(Html.fromHtml("\u25bc VERT").toString());
                        mTVRuns.setVisibility(View.VISIBLE);
                        mTVRunsTitle.setVisibility(View.VISIBLE);
                    }
                    else {
                        mTVVerticalTitle.setText("VERT");
                        // INVISIBLE rather than GONE keeps the runs row's space, so the
                        // surrounding layout does not shift when the activity changes.
                        mTVRuns.setVisibility(View.INVISIBLE);
                        mTVRunsTitle.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * These setters only write the static cache and update no views; the values appear at the next
     * layout inflation. They can be called without a fragment instance.
     */
    public static void setLastMetricsData(Bundle data) {
        mLastMetricsData = data;
    }

    public static void setLastDuration(String duration) {
        mLastDuration = duration;
    }

    public static void setLastAltitude(String altitude) {
        mLastAltitude = altitude;
    }

    public static void setLastUnits(boolean isMetric) {
        mLastIsMetric = isMetric;
    }

    public static void setLastLiftActivity(boolean activityRequiresLift) {
        mLastLiftActivity = activityRequiresLift;
    }

    /**
     * Broadcast Receiver
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The registered filters only let through the five actions compared below.
            String action = intent.getAction();

            // Each branch reads the bundle extra named for its kind; a missing extra yields null,
            // which the update methods skip, except metrics, which caches it.
            if (action.equals("com.telrivik.skitracks.wear.trackmetricsupdate")) {
                Bundle data = intent.getBundleExtra("metrics");
                updateMetrics(data);
            } else if (action.equals("com.telrivik.skitracks.wear.trackdurationupdate")) {
                updateDuration(intent.getBundleExtra("duration"));
            }else if (action.equals("com.telrivik.skitracks.wear.trackaltitudeupdate")) {
                updateAltitude(intent.getBundleExtra("altitude"));
            } else if (action.equals("com.telrivik.skitracks.wear.unitsupdate")) {
                updateUnits(intent.getBundleExtra("units"));
            } else if (action.equals("com.telrivik.skitracks.wear.activityupdate")) {
                updateLiftActivity(intent.getBundleExtra("activity"));
            }


        }
    }
}
