/*
 * Carries recording, metrics, unit, location and lift updates across the app through
 * LocalBroadcastManager. The static send methods pack each value into an Intent extra under a
 * private key. onReceive reads the same keys back and calls the matching abstract callback, so the
 * senders and onReceive must change together. A subclass instance registers with startListening
 * and is unregistered by passing the same instance to stopListening. Last-run updates travel
 * through a separate receiver instead.
 */
package com.telrivik.skitracks.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.WearActivity;

//BroadcastReceiver for recording, metrics, units, location and lift updates

public abstract class DataListener extends BroadcastReceiver{

    //Start and Stop listening for broadcasts

    public void startListening(Context context){

        // Subscribes to all five actions; any action left out of this filter would never reach
        // onReceive even though a send method broadcasts it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECORDING_STATE_CHANGED_KEY);
        filter.addAction(METRICS_CHANGED_KEY);
        filter.addAction(UNITS_CHANGED_KEY);
        filter.addAction(LOCATION_CHANGED_KEY);
        filter.addAction(ACTIVITY_REQUIRES_LIFT_CHANGED_KEY);

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public void stopListening(Context context){

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

    }

    //Handling received broadcasts

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dispatch uses the action string only; missing extras fall back to 0 for the three times
        // and true for both booleans.
        String action = intent.getAction();

        if (action.equals(RECORDING_STATE_CHANGED_KEY)){

            // The state travels as a Serializable enum, so this cast recovers the value
            // sendRecordingStateChanged stored; it is null if the extra is absent.
            WearActivity.RecordingState state = (WearActivity.RecordingState)intent.getSerializableExtra(RECORDING_STATE_KEY);
            double start = intent.getDoubleExtra(RECORDING_START_UTC, 0);
            double resume = intent.getDoubleExtra(RECORDING_RESUME_UTC, 0);
            double duration = intent.getDoubleExtra(RECORDING_DURATION, 0);
            recordingStatusChanged(state, start, resume, duration);

        }else if(action.equals(METRICS_CHANGED_KEY)){

            // The received Bundle is wrapped as is, so the MetricsBundle getters supply
            // placeholders for any missing values.
            MetricsBundle metrics = new MetricsBundle(intent.getBundleExtra(METRICS_KEY));
            metricsChanged(metrics);

        }else if(action.equals(UNITS_CHANGED_KEY)){

            boolean units = intent.getBooleanExtra(UNITS_KEY, true);
            unitsChanged(units);

        }else if(action.equals(LOCATION_CHANGED_KEY)){

            String latitude = intent.getStringExtra(LATITUDE_KEY);
            String longitude = intent.getStringExtra(LONGITUDE_KEY);
            String altitude = intent.getStringExtra(ALTITUDE_KEY);
            locationChanged(latitude, longitude, altitude);

        }else if(action.equals(ACTIVITY_REQUIRES_LIFT_CHANGED_KEY)){

            boolean requiresLift = intent.getBooleanExtra(REQUIRES_LIFT_KEY, true);
            requiresLift(requiresLift);

        }

    }

    //These methods are handled by the individual instances of DataListener

    public abstract void recordingStatusChanged(WearActivity.RecordingState state, double start, double resume, double duration);
    /**
     * Subclasses must implement all five callbacks; each is called only from onReceive.
     */
    public abstract void metricsChanged(MetricsBundle bundle);
    public abstract void unitsChanged(boolean metric);
    public abstract void locationChanged(String latitude, String longitude, String altitude);
    public abstract void requiresLift(boolean requiresLift);

    //Keys for the intent extras (broadcast info)
    private static final String RECORDING_STATE_KEY = "com.telrivik.skitracks.wear.RECORDING_STATE";
    /**
     * Extra keys are private, so only the send methods here produce intents that onReceive can
     * read correctly.
     */
    private static final String METRICS_KEY = "com.telrivik.skitracks.wear.METRICS";
    private static final String UNITS_KEY = "com.telrivik.skitracks.wear.UNITS";
    private static final String LATITUDE_KEY = "com.telrivik.skitracks.wear.LATITUDE";
    private static final String LONGITUDE_KEY = "com.telrivik.skitracks.wear.LONGITUDE";
    private static final String ALTITUDE_KEY = "com.telrivik.skitracks.wear.ALTITUDE";
    private static final String REQUIRES_LIFT_KEY = "com.telrivik.skitracks.wear.REQUIRES_LIFT";
    private static final String RECORDING_START_UTC = "com.telrivik.skitracks.wear.RECORDING_START_UTC";
    private static final String RECORDING_RESUME_UTC = "com.telrivik.skitracks.wear.RECORDING_RESUME_UTC";
    private static final String RECORDING_DURATION = "com.telrivik.skitracks.wear.RECORDING_DURATION";

    //Keys for registering intent actions (broadcast identifiers)
    private static final String RECORDING_STATE_CHANGED_KEY = "com.telrivik.skitracks.wear.RECORDING_STATE_CHANGED";
    /**
     * These action names are also the entries added to the filter in startListening.
     */
    private static final String METRICS_CHANGED_KEY = "com.telrivik.skitracks.wear.METRICS_CHANGED";
    private static final String UNITS_CHANGED_KEY = "com.telrivik.skitracks.wear.UNITS_CHANGED";
    private static final String LOCATION_CHANGED_KEY = "com.telrivik.skitracks.wear.LOCATION_CHANGED";
    private static final String ACTIVITY_REQUIRES_LIFT_CHANGED_KEY = "com.telrivik.skitracks.wear.ACTIVITY_REQUIRES_LIFT_CHANGED";

    //These methods broadcast the data to all DataListeners

    public static void sendRecordingStateChanged(Context context, WearActivity.RecordingState state, double start, double resume, double duration){
        // Start, resume and duration are forwarded exactly as DataItemHandler read them.
        Intent intent = new Intent(RECORDING_STATE_CHANGED_KEY);
        intent.putExtra(RECORDING_STATE_KEY, state);
        intent.putExtra(RECORDING_START_UTC, start);
        intent.putExtra(RECORDING_RESUME_UTC, resume);
        intent.putExtra(RECORDING_DURATION, duration);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendMetricsChanged(Context context, MetricsBundle bundle){
        Intent intent = new Intent(METRICS_CHANGED_KEY);
        // Only the wrapped Bundle goes into the intent; onReceive builds a new MetricsBundle
        // around it.
        intent.putExtra(METRICS_KEY, bundle.getBundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUnitsChange(Context context, boolean units){
        // There is no check against an earlier value; every call sends a broadcast.
        Intent intent = new Intent(UNITS_CHANGED_KEY);
        intent.putExtra(UNITS_KEY, units);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocationChanged(Context context, String latitude, String longitude, String altitude){
        Intent intent = new Intent(LOCATION_CHANGED_KEY);
        // Coordinates stay strings end to end; a null value is stored as a null extra and read
        // back as null.
        intent.putExtra(LATITUDE_KEY, latitude);
        intent.putExtra(LONGITUDE_KEY, longitude);
        intent.putExtra(ALTITUDE_KEY, altitude);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendActivityRequiresLift(Context context, boolean requiresLift){
        Intent intent = new Intent(ACTIVITY_REQUIRES_LIFT_CHANGED_KEY);
        intent.putExtra(REQUIRES_LIFT_KEY, requiresLift);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
