/*
 * Holds the track list's ascending or descending direction and persists it in default shared
 * preferences as its int value, 0 or 1. getSaved yields DESCENDING when nothing is stored, and
 * fromValue maps any unknown stored number to ASCENDING.
 */
package com.telrivik.skitracks.history.tracklist.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum SortDirection {
    ASCENDING(0),
    DESCENDING(1);

    int value;

    SortDirection(int i) {
        value = i;
    }

    /**
     * Flips the stored value: a saved ASCENDING becomes DESCENDING, anything else becomes
     * ASCENDING, and the new value is returned.
     */
    public static SortDirection toggle(Context context) {
        if (SortDirection.getSaved(context) == ASCENDING) {
            save(context, DESCENDING);
            return DESCENDING;
        }
        save(context, ASCENDING);
        return ASCENDING;
    }

    public int getValue() {
        return value;
    }

    public static SortDirection fromValue(int value) {
        switch(value) {
            case 0:
                return ASCENDING;
            case 1:
                return DESCENDING;
            default:
                return ASCENDING;
        }
    }

    public static SortDirection getSaved(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int stored = prefs.getInt("com.telrivik.skitracks.tracksortdirection", DESCENDING.getValue());
        return SortDirection.fromValue(stored);
    }

    public static void save(Context c, SortDirection sortDirection) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // apply() writes to disk in the background, but later getSaved calls in the same process
        // already read the new value.
        prefs.edit().putInt("com.telrivik.skitracks.tracksortdirection", sortDirection.getValue()).apply();
    }


}
