/*
 * Turns items from the Wearable data layer into cached app state and local broadcasts. Both buffer
 * entry points first collect each item's DataMap into a map keyed by its URI path, keeping only
 * six known paths. They then pass that map to the dispatching overload, which hands each entry to
 * one handler. Each handler parses its DataMap, stores the result in a field and broadcasts it
 * through DataListener or LastRunChangedListener. The getters read those same fields, so each
 * returns whatever the most recent handled item of its path set.
 */
package com.telrivik.skitracks.data;

import android.content.Context;
import android.os.Bundle;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.WearActivity;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import java.util.HashMap;
import java.util.Map;

public class DataItemHandler {

    /**
     * Also used as the altitude key inside the Bundle that getLastlocationBundle returns.
     */
    public static final String WEAR_ALTITUDE_KEY = "wear_altitude";
    private static final String WEAR_MAX_SPEED_KEY = "wear_max_speed";
    private static final String WEAR_DISTANCE_KEY = "wear_distance";
    private static final String WEAR_AVG_SPEED_KEY = "wear_avg_speed";
    private static final String WEAR_MIN_ALTITUDE_KEY = "wear_min_altitude";
    private static final String WEAR_MAX_ALTITUDE_KEY = "wear_max_altitude";
    private static final String WEAR_MAIN_VERTICAL_KEY = "wear_main_vertical";
    private static final String WEAR_TOP_VERTICAL_KEY = "wear_top_vertical";
    private static final String WEAR_BOTTOM_VERTICAL_KEY = "wear_bottom_vertical";
    private static final String WEAR_UNITS_KEY = "unit_preference";
    private static final String WEAR_LATITUDE_KEY = "wear_latitude";
    private static final String WEAR_LONGITUDE_KEY = "wear_longitude";

    private static final String WEAR_ACTIVITY_LIFT_KEY = "wear_activity_requires_lift";

    private static final String WEAR_RUNS_KEY = "wear_runs";

    private static final String WEAR_LAST_RUN_NAME_KEY = "wear_last_run_name";
    private static final String WEAR_LAST_RUN_DISTANCE_KEY = "wear_last_run_distance";
    private static final String WEAR_LAST_RUN_SPEED_KEY = "wear_last_run_speed";
    private static final String WEAR_LAST_RUN_VERTICAL_KEY = "wear_last_run_vertical";

    /**
     * Integer codes carried in the "state" field of /skitracksnotif items; handleRecordingState
     * maps them to RecordingState, and any other value falls back to STOPPED.
     */
    private static final int WEAR_RECORDING_STATE_STOPPED = 0;
    private static final int WEAR_RECORDING_STATE_RECORDING = 1;
    private static final int WEAR_RECORDING_STATE_PAUSED = 2;

    /**
     * Latest values from handled items, read by the getters; object fields stay null and
     * primitives stay 0 or false until an item of the matching path has been handled.
     */
    private WearActivity.RecordingState lastRecordingState;
    private double lastResumeUTC;
    private double lastStartUTC;
    private double lastDuration;
    private MetricsBundle lastMetrics;
    private boolean lastUnitsMetric;
    /**
     * Set back to null when a STOPPED state arrives, so a stopped session reports no location.
     */
    private Bundle lastlocationBundle;

    /**
     * Null before any /lastrun item and again after a STOPPED state.
     */
    private LastRunBundle lastRunBundle;

    private boolean lastRequiresLift;

    /**
     * Needed by every handler to send its local broadcast.
     */
    private Context context;

    public DataItemHandler(Context context){
        this.context = context;
    }

    public void handleDataItems(DataItemBuffer dataItems){
        // Collects every current item by path and dispatches them; the buffer is released
        // afterwards on both the empty and non-empty paths, so the caller must not use it after
        // this returns.
        if (dataItems.getCount() != 0){

            Map<String, DataMap> dataItemMaps = new HashMap<String, DataMap>();

            for (DataItem item : dataItems) {

                // An item with an unknown path leaves the map unchanged; a later item with a known
                // path replaces an earlier one with the same path.
                dataItemMaps = populateMapWithDesiredData(dataItemMaps, item);

            }

            handleDataItems(dataItemMaps);

        }
        dataItems.release();
    }

    /**
     * Only TYPE_CHANGED events are kept, so deletions never reach a handler.
     */
    public void handleDataItems(DataEventBuffer dataItems){

        Map<String, DataMap> dataItemMaps = new HashMap<String, DataMap>();

        for (DataEvent event : dataItems) {

            if (event.getType() == DataEvent.TYPE_CHANGED) {

                dataItemMaps = populateMapWithDesiredData(dataItemMaps, event.getDataItem());

            }
        }

        // An empty map, such as from a batch holding only deletions, dispatches nothing.
        handleDataItems(dataItemMaps);

    }

    /**
     * Returns the same map it was given after adding at most one entry; the path must match
     * exactly, so "/metrics/" or "/Metrics" is dropped.
     */
    private Map<String, DataMap> populateMapWithDesiredData(Map<String, DataMap> maps, DataItem item){

        // The DataMap is extracted before the path is checked, so even items with unknown paths
        // are parsed.
        DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

        if (item.getUri().getPath().compareTo("/skitracksnotif") == 0){
            maps.put("/skitracksnotif", dataMap);
        }else if (item.getUri().getPath().compareTo("/metrics") == 0){
            maps.put("/metrics", dataMap);
        }else if (item.getUri().getPath().compareTo("/units") == 0){
            maps.put("/units", dataMap);
        }else if (item.getUri().getPath().compareTo("/activityrequireslift") == 0){
            maps.put("/activityrequireslift", dataMap);
        }else if (item.getUri().getPath().compareTo("/location") == 0){
            maps.put("/location", dataMap);
        }else if (item.getUri().getPath().compareTo("/lastrun") == 0){
            maps.put("/lastrun", dataMap);
        }

        return maps;

    }

    /**
     * Entries are handled in HashMap iteration order, not arrival order; if one batch holds both a
     * STOPPED state and a /lastrun item, whether the last run ends up cleared depends on which
     * entry is visited last.
     */
    public void handleDataItems(Map<String, DataMap> dataItems){

        for (Map.Entry<String, DataMap> entry : dataItems.entrySet()) {

            if (entry.getKey().equals("/skitracksnotif")){
                handleRecordingState(entry.getValue());
            }else if (entry.getKey().equals("/metrics")){
                handleMetrics(entry.getValue());
            }else if (entry.getKey().equals("/units")){
                handleUnitChange(entry.getValue());
            }else if (entry.getKey().equals("/location")){
                handleLocationChange(entry.getValue());
            }else if (entry.getKey().equals("/activityrequireslift")){
                handleActivityRequiresLift(entry.getValue());
            }else if (entry.getKey().equals("/lastrun")){
                handleLastRunChange(entry.getValue());
            }

        }

    }

    private void handleRecordingState(DataMap map){

        WearActivity.RecordingState state = WearActivity.RecordingState.STOPPED;
        // Example: 2 becomes PAUSED, 1 becomes RECORDING, and 0 or an unrecognised value such as 7
        // stays STOPPED.
        int stateValue = map.getInt("state");

        if (stateValue == WEAR_RECORDING_STATE_RECORDING){
            state = WearActivity.RecordingState.RECORDING;
        }else if (stateValue == WEAR_RECORDING_STATE_PAUSED){
            state = WearActivity.RecordingState.PAUSED;
        }

        lastRecordingState = state;

        // On stop, the cached last run is dropped and a null last-run broadcast tells listeners to
        // clear theirs; the cached location is dropped without any broadcast.
        if (lastRecordingState == WearActivity.RecordingState.STOPPED){
            lastRunBundle = null;
            LastRunChangedListener.sendLastRunChanged(context, lastRunBundle);

            lastlocationBundle = null;
        }

        // The times and duration are stored for every state, STOPPED included, and passed on
        // unchanged.
        double newResume = map.getDouble("resume");
        lastResumeUTC = newResume;

        double newStart = map.getDouble("start");
        lastStartUTC = newStart;

        double newDuration = map.getDouble("duration");
        lastDuration = newDuration;

        DataListener.sendRecordingStateChanged(context, state, lastStartUTC, lastResumeUTC, lastDuration);

    }

    private void handleMetrics(DataMap map){

        // Each value is copied as a string under MetricsBundle's own keys, with no parsing or unit
        // conversion.
        MetricsBundle bundle = new MetricsBundle();

        bundle.addMaxSpeed(map.getString(WEAR_MAX_SPEED_KEY));
        bundle.addDistance(map.getString(WEAR_DISTANCE_KEY));
        bundle.addAvgSpeed(map.getString(WEAR_AVG_SPEED_KEY));
        bundle.addMinAltitude(map.getString(WEAR_MIN_ALTITUDE_KEY));
        bundle.addMaxAltitude(map.getString(WEAR_MAX_ALTITUDE_KEY));
        bundle.addMainVertical(map.getString(WEAR_MAIN_VERTICAL_KEY));
        bundle.addTopVertical(map.getString(WEAR_TOP_VERTICAL_KEY));
        bundle.addBottomVertical(map.getString(WEAR_BOTTOM_VERTICAL_KEY));

        lastMetrics = bundle;

        DataListener.sendMetricsChanged(context, bundle);

    }

    private void handleUnitChange(DataMap map){

        // A missing key counts as true, the same default DataListener uses when reading this
        // value.
        lastUnitsMetric = map.getBoolean(WEAR_UNITS_KEY, true);

        DataListener.sendUnitsChange(context, lastUnitsMetric);

    }

    private void handleLocationChange(DataMap map){

        String latitude = map.getString(WEAR_LATITUDE_KEY);
        String longitude = map.getString(WEAR_LONGITUDE_KEY);
        String altitude = map.getString(WEAR_ALTITUDE_KEY);

        // A new Bundle each time, so a bundle handed out earlier by getLastlocationBundle is
        // replaced rather than modified.
        lastlocationBundle = new Bundle();
        lastlocationBundle.putString(WEAR_LATITUDE_KEY, latitude);
        lastlocationBundle.putString(WEAR_LONGITUDE_KEY, longitude);
        lastlocationBundle.putString(WEAR_ALTITUDE_KEY, altitude);

        DataListener.sendLocationChanged(context, latitude, longitude, altitude);

    }

    private void handleActivityRequiresLift(DataMap map){

        // Defaults to true when the key is absent, yet the cached field reads false until the
        // first such item is handled.
        lastRequiresLift = map.getBoolean(WEAR_ACTIVITY_LIFT_KEY, true);

        DataListener.sendActivityRequiresLift(context, lastRequiresLift);

    }

    private void handleLastRunChange(DataMap map){

        // Unlike the metrics, the run name is carried too; the speed value is stored through
        // addMaxSpeed.
        LastRunBundle bundle = new LastRunBundle();

        bundle.addMaxSpeed(map.getString(WEAR_LAST_RUN_SPEED_KEY));
        bundle.addDistance(map.getString(WEAR_LAST_RUN_DISTANCE_KEY));
        bundle.addVertical(map.getString(WEAR_LAST_RUN_VERTICAL_KEY));

        bundle.addName(map.getString(WEAR_LAST_RUN_NAME_KEY));

        lastRunBundle = bundle;

        // Sent through LastRunChangedListener rather than DataListener, so DataListener subclasses
        // never receive last-run updates.
        LastRunChangedListener.sendLastRunChanged(context, lastRunBundle);

    }

    //GETTERS

    public WearActivity.RecordingState getLastRetrievedRecordingState() {
        // Null until the first /skitracksnotif item has been handled.
        return lastRecordingState;
    }

    public double getLastResumeUTC(){
        return lastResumeUTC;
    }

    public double getLastDuration(){
        return lastDuration;
    }

    public MetricsBundle getLastMetricsBundle() {
        return lastMetrics;
    }

    /**
     * Holds latitude, longitude and altitude strings under the WEAR_*_KEY names; null before any
     * location item and after a stop.
     */
    public Bundle getLastlocationBundle(){
        return lastlocationBundle;
    }

    public boolean getLastRequiresLift(){
        return lastRequiresLift;
    }

    public LastRunBundle getLastRunBundle() {
        return lastRunBundle;
    }

    public boolean getLastUnitsMetric(){
        return lastUnitsMetric;
    }

    private WearActivity.RecordingState recordingStateFromString(String state){

        if (state.equals(context.getString(R.string.recording_state_recording))){

            return WearActivity.RecordingState.RECORDING;

        }else if (state.equals(context.getString(R.string.recording_state_paused))){

            return WearActivity.RecordingState.PAUSED;

        }else{

            return WearActivity.RecordingState.STOPPED;

        }

    }

    /**
     * Start time from the latest recording-state item, passed through as it was sent.
     */
    public double getLastStartUTC() {
        return lastStartUTC;
    }
}
