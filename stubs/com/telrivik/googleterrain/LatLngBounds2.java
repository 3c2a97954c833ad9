package com.telrivik.googleterrain;

/**
 * Stand-in for the in-house googleterrain library (not in this tree): a latitude/longitude bounding box.
 *
 * Latitude and longitude bounding box of a set of points, in degrees.
 */
public class LatLngBounds2 {
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;
}
