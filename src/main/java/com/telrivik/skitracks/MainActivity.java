/*
 * Runs the wearable's two-page screen and relays data items from the Wearable Data API to the rest
 * of the app through local broadcasts. The API client is built in onCreate and connected in
 * onStart, and this activity is registered as a data listener only in onConnected; onStop removes
 * the listener and disconnects. Stored items are replayed once at start through getDataItems, and
 * later changes arrive in onDataChanged. Both paths route an item by its URI path to one update
 * helper, which copies the DataMap values into a Bundle, hands them to StatsFragment and
 * broadcasts an intent. The recording state parsed from "/skitracksnotif" items is kept in a field
 * that SkiTracksActionFragment reads.
 */
package com.telrivik.skitracks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

/**
 * Main activity for the wearable side of the app. Shows two pages. Handles incoming
 * data items from the handheld device and rebroadcasts them locally.
 */
public class MainActivity extends FragmentActivity implements DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * The intent actions below are sent only through LocalBroadcastManager, so they reach
     * receivers in this process alone; the WEAR_ keys are read from incoming DataMaps and reused
     * unchanged as Bundle keys in the broadcasts.
     */
    public static final String ACTIVITY_UPDATE =
            "com.telrivik.skitracks.wear.activityupdate";
    public static final String WEAR_ACTIVITY_LIFT_KEY = "wear_activity_requires_lift";

    private Handler mDurationHandler;
    public static final String TRACK_DURATION_UPDATE =
            "com.telrivik.skitracks.wear.trackdurationupdate";
    public static final String WEAR_DURATION_KEY = "wear_duration";

    private Handler mUnitsHandler;
    public static final String UNITS_UPDATE =
            "com.telrivik.skitracks.wear.unitsupdate";
    public static final String WEAR_UNITS_KEY = "unit_preference";

    private Handler mMetricsHandler;
    public static final String TRACK_METRICS_UPDATE =
            "com.telrivik.skitracks.wear.trackmetricsupdate";
    /**
     * Max speed, distance and vertical travel as strings and the run count as an int, so receivers
     * must read each one with the matching getter.
     */
    public static final String WEAR_MAX_SPEED_KEY = "wear_max_speed";
    public static final String WEAR_DISTANCE_KEY = "wear_distance";
    public static final String WEAR_VERTICAL_KEY = "wear_vertical";
    public static final String WEAR_RUNS_KEY = "wear_runs";

    private Handler mAltitudeHandler;
    public static final String TRACK_ALTITUDE_UPDATE =
            "com.telrivik.skitracks.wear.trackaltitudeupdate";
    public static final String WEAR_ALTITUDE_KEY = "wear_altitude";


    /**
     * Carries the new RecordingState as a Serializable extra named "state"; unlike the other
     * broadcasts it has no Bundle and no key constant.
     */
    public static final String TRACK_RECORDING_STATE_CHANGED =
            "com.telrivik.skitracks.wear.trackrecordingstatechanged";

    // state of track recording, used to populate SkiTracksActionFragment views
    private RecordingState mCurrentRecordingState;

    /**
     * Public so SkiTracksActionFragment can send messages through the same client; it is created
     * in onCreate and is disconnected again in onStop.
     */
    public GoogleApiClient mGoogleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter supplies page 0 (stats) and page 1 (record controls).
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Connect to Wearable Api for DataItem listener
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    /**
     * Enum values are Serializable, which lets the state travel as an intent extra in
     * TRACK_RECORDING_STATE_CHANGED broadcasts.
     */
    public enum RecordingState {
        STOPPED, RECORDING, PAUSED
    }

    /**
     * Returns null until the first "/skitracksnotif" item has been read; callers compare with ==,
     * so null behaves like neither RECORDING nor PAUSED.
     */
    public RecordingState getCurrentRecordingState() {
        return mCurrentRecordingState;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connect() is asynchronous; the data listener is attached only when onConnected runs.
        mGoogleApiClient.connect();

        // Check when first starting if any data items exist to sync up with handheld
        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient);
        // The callback replays every stored data item through the same path routing as
        // onDataChanged, so the pages show the handheld's latest values even if no change event
        // follows; a new path has to be added in both places.
        results.setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                // If there are items to retrieve, retrieve them by path
                if(dataItems.getCount() != 0) {
                    for(DataItem dataItem : dataItems) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);

                        DataMap dataMap = dataMapItem.getDataMap();
                        if(dataItem.getUri().getPath().compareTo("/metrics") == 0) {
                            metricsUpdate(dataMap);
                        }
                        else if(dataItem.getUri().getPath().compareTo("/duration") == 0) {
                            durationUpdate(dataMap);
                        }
                        else if(dataItem.getUri().getPath().compareTo("/altitude") == 0) {
                            altitudeUpdate(dataMap);
                        }
                        else if(dataItem.getUri().getPath().compareTo("/units") == 0) {
                            unitsUpdate(dataMap);
                        }
                        else if(dataItem.getUri().getPath().compareTo("/activityrequireslift") == 0) {
                            activityLiftUpdate(dataMap);
                        }

                        // This check sits outside the else-if chain, but because the paths are
                        // distinct each item still reaches at most one handler.
                        if(dataItem.getUri().getPath().compareTo("/skitracksnotif") == 0) {
                            mCurrentRecordingState = recordingStateFromString(dataMap.getString("title"));
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(TRACK_RECORDING_STATE_CHANGED).putExtra("state", mCurrentRecordingState));
                        }

                    }
                }

                // The buffer is released after the loop and also in the empty case, where the loop
                // is skipped.
                dataItems.release();
            }
        });
    }

    /**
     * Exact, case-sensitive match on the notification title: "Recording" gives RECORDING, "Paused"
     * gives PAUSED, and any other text, e.g. "recording" or "Stopped", gives STOPPED. The title is
     * dereferenced, so it must be present in the DataMap.
     */
    private static RecordingState recordingStateFromString(String stateString) {
        return stateString.equals("Recording") ? RecordingState.RECORDING
                : stateString.equals("Paused") ? RecordingState.PAUSED
                : RecordingState.STOPPED;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable("MainActivity", Log.DEBUG)) {
            Log.d("MainActivity", "Connected to Google Api Service");
        }

        // Registered here rather than in onStart because the listener needs a connected client;
        // onStop removes it again.
        Wearable.DataApi.addListener(mGoogleApiClient, this);

    }

    /**
     * Helper method to set the metrics such as max speed, distance, vertical and number of runs
     * @param dataMap bundle containing metrics data such as max speed, distance travelled, runs, etc
     */
    private void metricsUpdate(DataMap dataMap) {
        // Fields missing from the DataMap come through as null strings and a run count of 0, since
        // those are the DataMap defaults.
        Bundle metricsBundle = new Bundle();
        metricsBundle.putString(WEAR_MAX_SPEED_KEY, dataMap.getString(WEAR_MAX_SPEED_KEY));
        metricsBundle.putString(WEAR_DISTANCE_KEY, dataMap.getString(WEAR_DISTANCE_KEY));
        metricsBundle.putString(WEAR_VERTICAL_KEY, dataMap.getString(WEAR_VERTICAL_KEY));
        metricsBundle.putInt(WEAR_RUNS_KEY, dataMap.getInt(WEAR_RUNS_KEY));

        // StatsFragment is called statically, without a page instance, before the broadcast goes
        // out.
        StatsFragment.setLastMetricsData(metricsBundle);

        Intent metricsIntent = new Intent(TRACK_METRICS_UPDATE);
        // Receivers get the whole bundle under the extra "metrics" and then read each value by its
        // WEAR_ key.
        metricsIntent.putExtra("metrics", metricsBundle);

        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(metricsIntent);
    }

    /**
     * Helper method to set the duration of the track.
     * @param dataMap bundle containing data such as the duration of the activity
     */
    private void durationUpdate(DataMap dataMap) {
        Bundle durationBundle = new Bundle();
        durationBundle.putString(WEAR_DURATION_KEY, dataMap.getString(WEAR_DURATION_KEY));

        // Unlike metricsUpdate, this passes StatsFragment the bare duration string rather than the
        // bundle.
        StatsFragment.setLastDuration(dataMap.getString(WEAR_DURATION_KEY));

        Intent durationIntent = new Intent(TRACK_DURATION_UPDATE);
        // Receivers read the bundle from the extra "duration" and then the WEAR_DURATION_KEY
        // string inside it.
        durationIntent.putExtra("duration", durationBundle);

        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(durationIntent);
    }

    /**
     * Helper method to handle updating the altitude from the handheld device
     * @param dataMap bundle containing altitude data
     */
    private void altitudeUpdate(DataMap dataMap) {
        Bundle altitudeBundle = new Bundle();
        altitudeBundle.putString(WEAR_ALTITUDE_KEY, dataMap.getString(WEAR_ALTITUDE_KEY));

        // As with duration, StatsFragment gets the bare string and the broadcast carries the
        // bundle under the extra "altitude".
        StatsFragment.setLastAltitude(dataMap.getString(WEAR_ALTITUDE_KEY));

        Intent altitudeIntent = new Intent(TRACK_ALTITUDE_UPDATE);
        altitudeIntent.putExtra("altitude", altitudeBundle);

        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(altitudeIntent);
    }

    /**
     * Helper method to handle updating the unit preference from handheld.
     * @param dataMap bundle containing unit data
     */
    private void unitsUpdate(DataMap dataMap) {
        Bundle unitsBundle = new Bundle();
        // An absent key reads as true, and the same default is repeated for StatsFragment so both
        // copies agree.
        unitsBundle.putBoolean(WEAR_UNITS_KEY, dataMap.getBoolean(WEAR_UNITS_KEY, true));

        StatsFragment.setLastUnits(dataMap.getBoolean(WEAR_UNITS_KEY, true));

        Intent unitsIntent = new Intent(UNITS_UPDATE);
        unitsIntent.putExtra("units", unitsBundle);

        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(unitsIntent);
    }

    /**
     * Helper method for updating whether the current activity requires a lift. Updates are sent
     * from the handheld
     * @param dataMap bundle containing activity data
     */
    private void activityLiftUpdate(DataMap dataMap) {
        Bundle activityBundle = new Bundle();
        activityBundle.putBoolean(WEAR_ACTIVITY_LIFT_KEY,
                dataMap.getBoolean(WEAR_ACTIVITY_LIFT_KEY, true));

        // An absent key defaults to true, the same as for units, and both reads use that default.
        StatsFragment.setLastLiftActivity(dataMap.getBoolean(WEAR_ACTIVITY_LIFT_KEY, true));

        Intent activityIntent = new Intent(ACTIVITY_UPDATE);
        activityIntent.putExtra("activity", activityBundle);

        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(activityIntent);
    }

    @Override
    protected void onStop() {
        // Unregister for updates and disconnect from Wearable API if connected
        if (mGoogleApiClient != null) {
            // removeListener goes through the client, so it is called only while connected and
            // before disconnect; a client that never connected is left alone.
            if (mGoogleApiClient.isConnected()) {
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }

        super.onStop();
    }

    /**
     * Inner class for fragment pager adapter
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            getSupportFragmentManager();

            Fragment fragmentToDisplay;
            // ViewPager requests only positions below getCount(), which is 2, so position 0 is the
            // stats page and position 1 the record-control page.
            switch(position) {
                case 0:
                    fragmentToDisplay = new StatsFragment();
                    break;
                case 1:
                    fragmentToDisplay = new SkiTracksActionFragment();
                    break;
                default:
                    fragmentToDisplay = new ScreenSlidePageFragment();
                    break;
            }

            return fragmentToDisplay;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem; raising it without adding a case makes the new
            // page a ScreenSlidePageFragment.
            return 2;
        }
    }



    @Override
    public void onConnectionSuspended(int i) {
        Log.d("MainActivity", "Connection suspended");
    }

    // Method for handling data events sent from handheld activity
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Loop through the dataEventBuffer
        for(DataEvent dataEvent : dataEventBuffer) {
            // Check for deleted items (unlikely)
            if(dataEvent.getType() == DataEvent.TYPE_DELETED) {

            }
            // Check for changed items
            else if(dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                // Deleted events fall into the empty branch above, so the values broadcast last
                // stay in place.
                DataItem dataItem = dataEvent.getDataItem();
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                DataMap dataMap = dataMapItem.getDataMap();

                // Notification item carries the recording state, broadcast the new state
                if(dataItem.getUri().getPath().compareTo("/skitracksnotif") == 0) {
                    // The parsed state is kept for getCurrentRecordingState and also broadcast, so
                    // an open action page updates at once and a page resumed later reads the
                    // field.
                    mCurrentRecordingState = recordingStateFromString(dataMap.getString("title"));
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(TRACK_RECORDING_STATE_CHANGED).putExtra("state", mCurrentRecordingState));
                }
                else if(dataItem.getUri().getPath().compareTo("/metrics") == 0) {
                    metricsUpdate(dataMap);
                }
                else if(dataItem.getUri().getPath().compareTo("/duration") == 0) {
                    durationUpdate(dataMap);
                }
                else if(dataItem.getUri().getPath().compareTo("/altitude") == 0) {
                    altitudeUpdate(dataMap);
                }
                else if(dataItem.getUri().getPath().compareTo("/units") == 0) {
                    unitsUpdate(dataMap);
                }
                else if(dataItem.getUri().getPath().compareTo("/activityrequireslift") == 0) {
                    activityLiftUpdate(dataMap);
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure is only logged, and onConnected does not run, so no data listener is registered
        // until the next onStart.
        Log.d("MainActivity", "Connection failed: " + connectionResult.toString());
    }
}
