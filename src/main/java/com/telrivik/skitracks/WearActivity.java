/*
 * Hosts the watch UI, a grid pager of statistics and action pages kept in step with recording
 * state from the Wearable Data Layer. onResume connects a GoogleApiClient, and onConnected
 * registers for data changes and fetches the stored data items, passing both to a DataItemHandler.
 * onPause detaches the listener and disconnects. Recording state reaches recordingStateChanged
 * through a DataListener, which moves the pager and turns paging on or off. Ambient callbacks are
 * rebroadcast through AmbientModeListener, and presses from the action page are sent as messages
 * to every connected node.
 */
package com.telrivik.skitracks;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;

import com.telrivik.skitracks.action.ActionPresenter;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class WearActivity extends WearableActivity implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ActionPresenter.Listener {

    public static final boolean DEBUGGING = false;

    public enum RecordingState {
        STOPPED,
        RECORDING,
        PAUSED
    }

    private static final String LOG_TAG = "WearActivity";

    /**
     * Stays true until the first recording state arrives, whatever its value; see
     * recordingStateChanged.
     */
    private boolean needToCompleteInitialSetup = true;
    private CustomGridViewPager pager;
    private DataItemHandler dataItemHandler;
    /**
     * Built in onCreate, connected in onResume and disconnected in onPause; it is also read on the
     * background thread in sendRecordActionMessage.
     */
    public GoogleApiClient googleApiClient;

    public DataItemHandler getDataItemHandler() {
        return dataItemHandler;
    }

    /**
     * Only the recording-status callback does anything here; its position and speed arguments are
     * ignored.
     */
    private DataListener dataListener = new DataListener() {
        @Override
        public void metricsChanged(MetricsBundle metrics) { }

        @Override
        public void recordingStatusChanged(RecordingState recordingStatus, double latitude, double longitude, double speed) {
            recordingStateChanged(recordingStatus);
        }

        @Override
        public void unitsChanged(boolean metricsChanged) { }

        @Override
        public void requiresLift(boolean requiresLift) { }

        @Override
        public void locationChanged(String latLongString, String altitudeString, String timeString) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        pager = (CustomGridViewPager) findViewById(R.id.gvp_wa_pager);

        setAmbientEnabled();

        final CustomGridPagerAdapter adapter = new CustomGridPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        // One-shot listener: after the first layout it jumps without animation to row 0, column 1,
        // which is the action page. It then removes itself so later layouts leave the position
        // alone.
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                pager.setCurrentItem(0, 1, false);
                pager.removeOnLayoutChangeListener(this);
            }
        });
        // Paging stays off, holding the user on that page, until recordingStateChanged turns it
        // on.
        pager.setPagingEnabled(false);
        dataItemHandler = new DataItemHandler(this);

        // Create a GoogleApiClient with access to the Data Layer API.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    // Ambient Mode Code

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);

        // The activity changes no views itself; receivers registered through AmbientModeListener
        // react.
        AmbientModeListener.sendEnterAmbientMode(this);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        AmbientModeListener.sendUpdateAmbientMode(this);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

        AmbientModeListener.sendExitAmbientMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started here and stopped in onPause, so state updates are delivered only while the
        // activity is in the foreground.
        dataListener.startListening(this);

        googleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();

        dataListener.stopListening(this);

        // The data listener is attached only in onConnected, so removal and disconnect are skipped
        // for a client that is not connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    // GoogleAPI interface

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is added first, then stored items are read once, so the current state is
        // known at startup as well as after later changes.
        Wearable.DataApi.addListener(googleApiClient, this);
        Wearable.DataApi.getDataItems(googleApiClient).setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                dataItemHandler.handleDataItems(dataItems);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(LOG_TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Connection failed: " + connectionResult.toString());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Uses the same handler as the startup fetch, so snapshots and changes follow one path.
        dataItemHandler.handleDataItems(dataEvents);
    }

    // Action presenter listener

    @Override
    public void pausePressed() {
        // The string is sent as the message path with a null payload.
        sendRecordActionMessage("/pauserecording");
    }

    @Override
    public void stopPressed() {
        sendRecordActionMessage("/saverecording");
    }

    @Override
    public void startPressed() {
        sendRecordActionMessage("/beginrecording");
    }

    private void sendRecordActionMessage(final String message) {
        // await() blocks, so the node lookup and the sends run on a new thread instead of the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                // Each connected node gets the message; with no nodes, nothing is sent and nothing
                // is reported.
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), message, null).await();
                }
            }
        }).start();
    }

    // Record state changed

    protected void recordingStateChanged(RecordingState recordingState) {

        // First state received: RECORDING jumps to row 0, column 0 (summary) and enables paging.
        // PAUSED keeps the current page and enables paging. STOPPED skips this branch and is
        // handled by the STOPPED branch below.
        if (needToCompleteInitialSetup && recordingState != RecordingState.STOPPED) {
            if (recordingState != RecordingState.PAUSED) {
                pager.setCurrentItem(0, 0, true);
            }
            pager.setPagingEnabled(true);
        }
        else if (recordingState == RecordingState.RECORDING && !pager.isPagingEnabled() && pager.getCurrentItem().x == 1) {
            pager.setCurrentItem(pager.getCurrentItem().y, 0, true);
            pager.setPagingEnabled(true);
        }
        else if (recordingState == RecordingState.STOPPED) {
            pager.setCurrentItem(pager.getCurrentItem().y, 1, true);
            pager.setPagingEnabled(false);
        }

        // The initial setup only applies to the first state received.
        needToCompleteInitialSetup = false;
    }
}
