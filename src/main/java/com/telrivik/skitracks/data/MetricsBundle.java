/*
 * Wraps an Android Bundle of session metrics kept as display strings: DataItemHandler fills an
 * empty instance with the add methods, and DataListener sends getBundle and wraps it again on
 * receipt.
 */
package com.telrivik.skitracks.data;

import android.os.Bundle;

public class MetricsBundle{

    private static final String MAX_SPEED_KEY = "max_speed";
    private static final String DISTANCE_KEY = "distance";
    private static final String AVG_SPEED_KEY = "avg_speed";
    private static final String MIN_ALTITUDE_KEY = "min_altitude";
    private static final String MAX_ALTITUDE_KEY = "max_altitude";
    private static final String MAIN_VERTICAL_KEY = "main_vertical";
    private static final String TOP_VERTICAL_KEY = "top_vertical";
    private static final String BOTTOM_VERTICAL_KEY = "bottom_vertical";

    //When using this class to get information, construct with a Bundle param
    public MetricsBundle(Bundle bundle){ this.bundle = bundle; }

    //When using this class to send data, construct it empty
    public MetricsBundle(){ bundle = new Bundle(); }

    /**
     * Each add replaces the earlier value for that metric; getBundle returns this same Bundle, so
     * adds made after it is handed out still change it.
     */
    public void addMaxSpeed(String maxSpeed){ bundle.putString(MAX_SPEED_KEY, maxSpeed);}
    public void addDistance(String distance){ bundle.putString(DISTANCE_KEY, distance);}
    public void addAvgSpeed(String avgSpeed){ bundle.putString(AVG_SPEED_KEY, avgSpeed);}
    public void addMinAltitude(String minAltitude){ bundle.putString(MIN_ALTITUDE_KEY, minAltitude);}
    public void addMaxAltitude(String maxAltitude){ bundle.putString(MAX_ALTITUDE_KEY, maxAltitude);}
    public void addMainVertical(String mainVertical){ bundle.putString(MAIN_VERTICAL_KEY, mainVertical);}
    public void addTopVertical(String topVertical){ bundle.putString(TOP_VERTICAL_KEY, topVertical);}
    public void addBottomVertical(String bottomVertical){ bundle.putString(BOTTOM_VERTICAL_KEY, bottomVertical);}

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Speed and distance fall back to "-.-" when unset, for example when the sending side supplied
     * no value.
     */
    public String getMaxSpeed(){ return bundle.getString(MAX_SPEED_KEY, "-.-"); }
    public String getDistance(){ return bundle.getString(DISTANCE_KEY, "-.-"); }
    public String getAvgSpeed(){ return bundle.getString(AVG_SPEED_KEY, "-.-"); }
    /**
     * Altitudes use the shorter "-" placeholder instead.
     */
    public String getMinAltitude(){ return bundle.getString(MIN_ALTITUDE_KEY, "-"); }
    public String getMaxAltitude(){ return bundle.getString(MAX_ALTITUDE_KEY, "-"); }
    /**
     * Vertical values have no fallback and return null when unset, so callers must handle null.
     */
    public String getMainVertical(){ return bundle.getString(MAIN_VERTICAL_KEY); }
    public String getTopVertical(){ return bundle.getString(TOP_VERTICAL_KEY); }
    public String getBottomVertical(){ return bundle.getString(BOTTOM_VERTICAL_KEY); }

    /**
     * Assigned once in a constructor and never replaced; the Bundle-taking constructor keeps the
     * caller's bundle itself rather than a copy.
     */
    private Bundle bundle;
}
