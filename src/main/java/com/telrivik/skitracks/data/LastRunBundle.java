/*
 * Wraps an Android Bundle holding a finished run's name, distance, speed and vertical as strings,
 * filled through the add methods and read through getters that supply placeholders.
 */
package com.telrivik.skitracks.data;

import android.os.Bundle;

public class LastRunBundle {

    private static final String LAST_RUN_NAME_KEY = "name";
    private static final String LAST_RUN_DISTANCE_KEY = "distance";
    private static final String LAST_RUN_SPEED_KEY = "speed";
    private static final String LAST_RUN_VERTICAL_KEY = "vertical";

    //When using this class to get information, construct with a Bundle param
    public LastRunBundle(Bundle bundle){ this.bundle = bundle; }

    //When using this class to send data, construct it empty
    public LastRunBundle(){ bundle = new Bundle(); }

    /**
     * Each add overwrites the earlier value; getBundle returns this same Bundle, so adds made
     * after it is handed out still change it.
     */
    public void addName(String name){ bundle.putString(LAST_RUN_NAME_KEY, name); }
    public void addMaxSpeed(String maxSpeed){ bundle.putString(LAST_RUN_SPEED_KEY, maxSpeed); }
    public void addDistance(String distance){ bundle.putString(LAST_RUN_DISTANCE_KEY, distance); }
    public void addVertical(String vertical) { bundle.putString(LAST_RUN_VERTICAL_KEY, vertical); }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Speed, distance and vertical fall back to "-.-" when no value is stored.
     */
    public String getMaxSpeed(){ return bundle.getString(LAST_RUN_SPEED_KEY, "-.-"); }
    public String getDistance(){ return bundle.getString(LAST_RUN_DISTANCE_KEY, "-.-"); }
    public String getVertical(){ return bundle.getString(LAST_RUN_VERTICAL_KEY, "-.-"); }
    /**
     * Has no fallback, so an unset name returns null.
     */
    public String getName(){ return bundle.getString(LAST_RUN_NAME_KEY); }
    private Bundle bundle;
}
