package com.telrivik.googleterrain;

import com.telrivik.skitracks.dataobjects.CCTrackLocation;

/**
 * Stand-in for the in-house googleterrain library (not in this tree): a point on a static map.
 *
 * A point of a route to draw on a static map, in degrees.
 */
public class MapPoint {
    public final double latitude;
    public final double longitude;

    MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MapPoint fromLocation(CCTrackLocation location) {
        return new MapPoint(location.getLatitude(), location.getLongitude());
    }
}
