/*
 * Finds a track's bounding box in one pass over its segment's locations, taking a running min and
 * max of latitude and longitude. The result is the array {minLat, maxLat, minLong, maxLong}.
 */
package com.telrivik.skitracks.importexport;

import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;

import timber.log.Timber;

import java.text.SimpleDateFormat;

public class TrackBounds {

    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'NNN''Z'");
    }

    public static double[] computeBounds(CCTrack track) {
        Timber.d("Getting bounds for the track");
        // Each min starts at MAX_VALUE and each max at -MAX_VALUE, so the first location sets all
        // four values. Double.MIN_VALUE is the smallest positive double, so it cannot serve as the
        // low start. With no locations, the starting extremes are returned unchanged.
        double[] bounds = new double[4];  // minLat, maxLat, minLong, maxLong
        bounds[0] = Double.MAX_VALUE;
        bounds[1] = -Double.MAX_VALUE;
        bounds[2] = Double.MAX_VALUE;
        bounds[3] = -Double.MAX_VALUE;
        for (CCTrackLocation location : track.getTrackSegment().getLocations()) {
            bounds[0] = Math.min(location.getLatitude(), bounds[0]);
            bounds[1] = Math.max(location.getLatitude(), bounds[1]);
            bounds[2] = Math.min(location.getLongitude(), bounds[2]);
            bounds[3] = Math.max(location.getLongitude(), bounds[3]);
        }
        return bounds;
    }
}
