package com.telrivik.googleterrain;

/**
 * Latitude and longitude bounding box of a set of points, in degrees.
 */
public class LatLngBounds2 {
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;
}
