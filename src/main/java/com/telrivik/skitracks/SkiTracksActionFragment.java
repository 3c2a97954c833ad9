package com.telrivik.skitracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Page with the play/pause and save buttons; reflects recording state broadcast by MainActivity.
 */
public class SkiTracksActionFragment extends Fragment {

    private CircledImageView mCIVAction, mCIVSave;
    private TextView mTVStatus;

    /**
     * One receiver instance for the fragment's life so onPause can unregister the same object
     * registered in onResume.
     */
    private TrackStateChangeReceiver mTrackStateChangeReceiver = new TrackStateChangeReceiver();

    public SkiTracksActionFragment() {

    }

    /**
     * Inflates the view and sets up button click listeners to communicate with the
     * handheld device to record, pause, and save the ski recording.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_ski_tracks_action, container, false);

        mCIVAction = (CircledImageView) v.findViewById(R.id.civ_fa_action);
        mCIVSave = (CircledImageView) v.findViewById(R.id.civ_fa_save);
        mTVStatus = (TextView) v.findViewById(R.id.tv_fa_status);

        mCIVAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by cached state: recording sends pause, paused or stopped (including
                // null before any state is known) sends begin.
                if(((MainActivity) getActivity()).getCurrentRecordingState() == MainActivity.RecordingState.RECORDING) {
                    sendRecordActionMessage("/pauserecording");
                }
                else {
                    sendRecordActionMessage("/beginrecording");
                }
            }
        });

        mCIVSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecordActionMessage("/saverecording");
            }
        });

        return v;
    }

    /**
     * To be called from onClick event, sends a message to all connected handheld nodes to update
     * the state of the recording.
     * @param messagePath message path naming the requested recording action
     */
    private void sendRecordActionMessage(final String messagePath) {
        final GoogleApiClient googleApiClient = ((MainActivity) getActivity()).mGoogleApiClient;
        // Runs off the main thread because await() blocks until the Wearable API answers.
        new Thread( new Runnable() {
            @Override
            public void run() {
                // The client is captured on the main thread, so a later detach does not affect it.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                // Every connected node gets the message; with no nodes nothing is sent.
                for (Node node : nodes.getNodes()) {
                    // Sends with no payload; the path alone names the action. The result is not
                    // checked, so failures are silent.
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), messagePath, null).await();
                }
            }
        }).start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registers the receiver to listen for changes in recording state from the handheld device.
     * Also updates views (play/pause button and info text view) from the current recording state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so broadcasts sent while paused are missed; the state
        // checks below catch up from the activity's cached value.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTrackStateChangeReceiver,
                new IntentFilter(MainActivity.TRACK_RECORDING_STATE_CHANGED));

        // update view items based on recording state
        if(((MainActivity) getActivity()).getCurrentRecordingState() == MainActivity.RecordingState.RECORDING) {
            mCIVAction.setImageResource(R.drawable.ic_full_pause);
            mCIVSave.setVisibility(View.GONE);
            mTVStatus.setText("Recording");
        }
        else {
            mCIVAction.setImageResource(R.drawable.ic_full_play);

            // Only show save button when paused
            if(((MainActivity) getActivity()).getCurrentRecordingState() == MainActivity.RecordingState.PAUSED) {
                mCIVSave.setVisibility(View.VISIBLE);
                mTVStatus.setText("Paused");
            }
            else {
                mTVStatus.setText("Stopped");
                mCIVSave.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with registration in onResume to avoid leaking the receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTrackStateChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class TrackStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(MainActivity.TRACK_RECORDING_STATE_CHANGED)) {
                // Null or any other value falls through to the stopped branch.
                MainActivity.RecordingState recordingState = (MainActivity.RecordingState) intent.getSerializableExtra("state");

                if(recordingState == MainActivity.RecordingState.RECORDING) {
                    // recording, set image to "pause"
                    mCIVAction.setImageResource(R.drawable.ic_full_pause);
                    mCIVSave.setVisibility(View.GONE);
                    mTVStatus.setText("Recording");
                }
                else if(recordingState == MainActivity.RecordingState.PAUSED) {
                    // Paused, set image to "Play"
                    mCIVAction.setImageResource(R.drawable.ic_full_play);
                    // Show the save button
                    mCIVSave.setVisibility(View.VISIBLE);
                    mTVStatus.setText("Paused");
                }
                else {
                    // stopped (from phone), set image to "Play"
                    mTVStatus.setText("Stopped");
                    mCIVAction.setImageResource(R.drawable.ic_full_play);
                    mCIVSave.setVisibility(View.GONE);
                }
            }
        }
    }

}
