package com.telrivik.skitracks.utils;

import android.content.res.Resources;
import android.location.Location;

import com.telrivik.googleterrain.LatLngBounds2;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {

    /**
     * Formats a latitude as degrees, minutes and seconds with a north/south suffix.
     * Values outside -90..90 give the blank location string.
     */
    public static String formatLatitude(Resources resources, double latitude) {
        boolean invalid = false;
        if (latitude < -90.0 || latitude > 90.0 ) {
            invalid = true;
        }

        double latitudeParts = Math.abs(latitude);
        // Keeps only the fraction of a degree; for 46.5 this is 0.5, giving 30 minutes and 0
        // seconds.
        double latitudeFractionalPart = latitudeParts - Math.floor(latitudeParts);
        double latitudeMinutes = latitudeFractionalPart * 60.0;
        double latitudeMinuteFractionalPart = latitudeMinutes - Math.floor(latitudeMinutes);
        double latitudeSeconds = latitudeMinuteFractionalPart * 60.0;
        // The sign picks the suffix, while the magnitude above drives the digits, so -46.5 and
        // 46.5 differ only in suffix.
        String latitudeDirection = (latitude < 0)?resources.getString(R.string.south_abbreviated):(resources.getString(R.string.north_abbreviated));

        // The parts are computed even for an invalid value, but only the blank string is returned
        // then.
        if (invalid) {
            return(resources.getString(R.string.blank_location));
        } else {
            return (resources.getString(R.string.location_format, Math.floor(latitudeParts), Math.floor(latitudeMinutes), latitudeSeconds, latitudeDirection));
        }
    }

    /**
     * Formats a longitude as degrees, minutes and seconds with an east/west suffix.
     * Values outside -180..180 give the blank location string.
     */
    public static String formatLongitude(Resources resources, double longitude) {
        boolean invalid = false;
        if (longitude < -180.0 || longitude > 180.0 ) {
            invalid = true;
        }

        double longitudeParts = Math.abs(longitude);
        // Same split as for latitude: 7.25 gives 7 degrees, 15 minutes, 0 seconds.
        double longitudeFractionalPart = longitudeParts - Math.floor(longitudeParts);
        double longitudeMinutes = longitudeFractionalPart * 60.0;
        double longitudeMinuteFractionalPart = longitudeMinutes - Math.floor(longitudeMinutes);
        double longitudeSeconds = longitudeMinuteFractionalPart * 60.0;
        String longitudeDirection = (longitude <0)?(resources.getString(R.string.west_abbreviated)):(resources.getString(R.string.east_abbreviated));

        if (invalid) {
            return(resources.getString(R.string.blank_location));
        } else {
            return (resources.getString(R.string.location_format, Math.floor(longitudeParts), Math.floor(longitudeMinutes), longitudeSeconds, longitudeDirection));
        }
    }

    /**
     * This method takes two points and interpolates to get a point on the same line at a certain projectionTimestamp. Timestamps outside the two points extrapolate beyond the original line bounds.
     * @param point1 start of the line
     * @param point2 end of the line
     * @param projectionTimestamp timestamp of the wanted point
     * @return a point interpolated along the line from point1 to point2 at the given projectionTimestamp
     */
    public static CCTrackLocation interpolateByTime(CCTrackLocation point1, CCTrackLocation point2, double projectionTimestamp) {
        double totalTimeBetweenPoints = point2.getTimestamp() - point1.getTimestamp();
        double timeToTargetLocation = projectionTimestamp - point1.getTimestamp();
        // Equal timestamps on both points make this a division by zero, giving NaN or infinity for
        // every coordinate.
        double fractionThroughLine = timeToTargetLocation / totalTimeBetweenPoints;

        // latitude and longitude are easy to interpolate along a line
        double latitudeDelta = point2.getLatitude() - point1.getLatitude();
        double longitudeDelta = point2.getLongitude() - point1.getLongitude();
        double altitudeDelta = point2.getAltitude() - point1.getAltitude();

        double latitude = point1.getLatitude() + latitudeDelta * fractionThroughLine;
        double longitude = point1.getLongitude() + longitudeDelta * fractionThroughLine;
        double altitude = point1.getAltitude() + altitudeDelta * fractionThroughLine;

        CCTrackLocation ccTrackLocation = new CCTrackLocation();
        ccTrackLocation.setLatitude(latitude);
        ccTrackLocation.setLongitude(longitude);
        ccTrackLocation.setAltitude(altitude);
        // Accuracy and segment id come from the first point only, not from a blend of the two.
        ccTrackLocation.setHorizontalAccuracy(point1.getHorizontalAccuracy());
        ccTrackLocation.setSegmentId(point1.getSegmentId());
        // The fractional part of the projection timestamp is dropped by the cast.
        ccTrackLocation.setTimestamp((long)projectionTimestamp);
        return ccTrackLocation;
    }

    /**
     * This gets the slope of the line between two location points in degrees. It does not account for curvature of the earth.
     * @param location1 start point
     * @param location2 end point
     * @return slope in degrees
     */
    public static double slopeDegrees(CCTrackLocation location1, CCTrackLocation location2) {
        // Horizontal only, so the altitude change is not counted twice in the slope.
        double horizontalDistance = distance(location1, location2, false); // horizontal distance only
        double verticalDistance = location2.getAltitude() - location1.getAltitude();
        // atan2 keeps the sign of the climb, so descents give negative degrees; two identical
        // positions give plus or minus 90 for any height change.
        return Math.atan2(verticalDistance, horizontalDistance)*180/Math.PI;
    }

    /**
     * This is the direction from one location to another.
     * @param location1 start point
     * @param location2 end point
     * @return bearing in degrees
     */
    public static double bearingDegrees(CCTrackLocation location1, CCTrackLocation location2) {
        // Uses raw degree differences with no cosine of latitude, so east-west is overstated away
        // from the equator; adding 360 before the modulo keeps the result in 0..360.
        double bearing = (Math.atan2(location2.getLongitude() - location1.getLongitude(), location2.getLatitude() - location1.getLatitude())*180/Math.PI + 360) % 360; // Start 0 degrees is north, 90 degrees east.
        return bearing;
    }

    /**
     * Great-circle distance in metres between two track locations, optionally including the altitude difference.
     * @param cc1 first point
     * @param cc2 second point
     * @param includeAltitude whether the altitude difference is added
     * @return distance in metres
     */
    public static double distance(CCTrackLocation cc1, CCTrackLocation cc2, boolean includeAltitude) {
        // Mean earth radius in metres; the result is in metres because acos returns an angle in
        // radians.
        double earthRadius = 6371000;

        double lat1 = cc1.getLatitude();
        double lon1 = cc1.getLongitude();
        double lat2 = cc2.getLatitude();
        double lon2 = cc2.getLongitude();

        // Identical positions return 0 even with includeAltitude set, so a pure height change
        // counts as no distance.
        if (lat1 == lat2 && lon1 == lon2) {
            return 0;
        }

        // convert to radians
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        double val1 = (Math.sin(lat1) * Math.sin(lat2));
        double val2 = (Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));
        double sum = val1 + val2;
        // Rounding can push the cosine sum just past plus or minus 1, where acos would return NaN.
        if (sum>1) sum = 1;
        if (sum< -1) sum = -1;
        double acos = Math.acos( sum );
        double distance = earthRadius * acos;

        if (includeAltitude) {
            double vertDistance = cc2.getAltitude() -  cc1.getAltitude();

            // clamp the vertical difference to the horizontal distance
            if (Math.abs(vertDistance) > distance) {
                if (vertDistance<0) vertDistance = -distance;
                else vertDistance = distance;
            }
            distance = Math.sqrt(distance*distance + vertDistance*vertDistance);
        }
        return distance;
    }

    /**
     * Great-circle distance in metres between two locations, optionally including the altitude difference.
     * @param cc1 first point
     * @param cc2 second point
     * @param includeAltitude whether the altitude difference is added
     * @return distance in metres
     */
    public static double distance(Location cc1, Location cc2, boolean includeAltitude) {
        // Same formula as the track-location overload; a change to one should be made to both.
        double earthRadius = 6371000;

        double lat1 = cc1.getLatitude();
        double lon1 = cc1.getLongitude();
        double lat2 = cc2.getLatitude();
        double lon2 = cc2.getLongitude();

        if (lat1 == lat2 && lon1 == lon2) {
            return 0;
        }

        // convert to radians
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        double val1 = (Math.sin(lat1) * Math.sin(lat2));
        double val2 = (Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));
        double sum = val1 + val2;
        if (sum>1) sum = 1;
        if (sum< -1) sum = -1;
        double acos = Math.acos( sum );
        double distance = earthRadius * acos;

        if (includeAltitude) {
            double vertDistance = cc2.getAltitude() -  cc1.getAltitude();

            // clamp the vertical difference to the horizontal distance
            if (Math.abs(vertDistance) > distance) {
                if (vertDistance<0) vertDistance = -distance;
                else vertDistance = distance;
            }
            distance = Math.sqrt(distance*distance + vertDistance*vertDistance);
        }
        return distance;
    }

    /**
     * This method returns the interpolated point on a line connecting point1 and point2
     * @param point1 start of the line
     * @param point2 end of the line
     * @param fractionThroughLine usually between 0 and 1; values outside that range extrapolate.
     * @return the interpolated point
     */
    public static CCTrackLocation interpolateByFraction(CCTrackLocation point1, CCTrackLocation point2, float fractionThroughLine) {
        double latitudeDelta = point2.getLatitude() - point1.getLatitude();
        double longitudeDelta = point2.getLongitude() - point1.getLongitude();
        double altitudeDelta = point2.getAltitude() - point1.getAltitude();
        double timeDelta = point2.getTimestamp() - point1.getTimestamp();

        CCTrackLocation targetLocation = new CCTrackLocation();
        targetLocation.setLatitude(point1.getLatitude() + latitudeDelta * fractionThroughLine);
        targetLocation.setLongitude(point1.getLongitude() + longitudeDelta * fractionThroughLine);
        targetLocation.setAltitude(point1.getAltitude() + altitudeDelta * fractionThroughLine);
        targetLocation.setHorizontalAccuracy(point1.getHorizontalAccuracy());
        // The timestamp moves by the same fraction as the position; 0.5 between 1000 and 3000
        // gives 2000.
        targetLocation.setTimestamp(point1.getTimestamp() + timeDelta * fractionThroughLine);
        return targetLocation;
    }

    /**
     * This method does the processing of all the locations and computes the metrics.
     */
    public static CCTrackMetrics computeMetrics(CCTrack ccTrack, ArrayList<Location> gpsDataPoints, float gpsDataPointAverageInterval, float movingAverageWindowSpan) {
        CCTrackMetrics metrics = new CCTrackMetrics();
        MetricsCalculator calculator = new MetricsCalculator(ccTrack.getActivity().isAlpine());
        calculator.windowSize = movingAverageWindowSpan;

        for (int i=0; i<gpsDataPoints.size(); i++) {

            Location gpsDataPoint = gpsDataPoints.get(i);

            // Points must be in recorded order, since the calculator keeps state from one point to
            // the next.
            calculator.processLocation(ccTrack, metrics, null, gpsDataPoint);
        }

        return metrics;
    }

    /**
     * This method does the processing of all the locations and computes the metrics.
     */
    public static CCTrackMetrics computeMetrics(CCTrack ccTrack, List<CCTrackLocation> gpsDataPoints, float gpsDataPointAverageInterval, float movingAverageWindowSpan) {
        // Converts every point up front so the Location overload does the work; an empty list
        // gives empty metrics.
        ArrayList<Location> list = new ArrayList<>();
        for (CCTrackLocation ccTrackLocation : gpsDataPoints) {
            list.add(ccTrackLocation.toLocation());
        }
        return computeMetrics(ccTrack, list, gpsDataPointAverageInterval, movingAverageWindowSpan);
    }

    /**
     * Given there is a list of points we want to know the corners of the bounding box. This implements a simple for-loop and finds the bounds.
     * @param points the locations to enclose
     * @return the bounds, or null for an empty list
     */
    public static LatLngBounds2 boundingBox(List<CCTrackLocation> points) {
        LatLngBounds2 latLngBounds2 = null;

        for (CCTrackLocation ccTrackLocation : points) {
            if (latLngBounds2 == null) {
                latLngBounds2 = new LatLngBounds2();
                latLngBounds2.minLatitude = ccTrackLocation.getLatitude();
                latLngBounds2.maxLatitude = ccTrackLocation.getLatitude();
                latLngBounds2.maxLongitude = ccTrackLocation.getLongitude();
                latLngBounds2.minLongitude = ccTrackLocation.getLongitude();
            } else {
                latLngBounds2.minLatitude = Math.min(ccTrackLocation.getLatitude(), latLngBounds2.minLatitude);
                latLngBounds2.maxLatitude = Math.max(ccTrackLocation.getLatitude(), latLngBounds2.maxLatitude);
                latLngBounds2.minLongitude = Math.min(ccTrackLocation.getLongitude(), latLngBounds2.minLongitude);
                latLngBounds2.maxLongitude = Math.max(ccTrackLocation.getLongitude(), latLngBounds2.maxLongitude);
            }
        }

        return latLngBounds2;
    }

    /**
     * Signed difference from one heading to another, wrapped into -180..180 degrees.
     * @param from start heading in degrees
     * @param to end heading in degrees
     * @return the wrapped difference
     */
    public static double wrapDegrees(double from, double to) {
        double delta = to - from;
        // Only one wrap is applied, so inputs must already be within 0..360 for the result to land
        // in -180..180; from 350 to 10 gives 20.
        if (delta < -180)
            return delta + 360;
        else if (delta > 180)
            return delta - 360;
        else
            return delta;
    }

    /**
     * Maps a value on one scale to a scale with a different range and offset.
     * An empty input range gives outMin.
     * @param value value on the input scale
     * @param inMin input minimum
     * @param inMax input maximum
     * @param outMin output minimum
     * @param outMax output maximum
     * @return the mapped value
     */
    public static double mapValue(double value, double inMin, double inMax, double outMin, double outMax) {
        double inRange = inMax - inMin;
        double outRange = outMax - outMin;
        double inValue = value - inMin;
        // A zero input range would divide by zero, so the output minimum is returned instead.
        if (inRange == 0) {
            return outMin;
        } else {
            return outMin + (inValue * outRange) / inRange;
        }
    }
}
