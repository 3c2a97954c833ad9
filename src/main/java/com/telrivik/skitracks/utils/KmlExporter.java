package com.telrivik.skitracks.utils;

import timber.log.Timber;

import android.content.res.AssetManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Loads the KML templates from the assets and builds KML fragments for track locations.
 */
public class KmlExporter {

    /**
     * This method will read a file from the assets and return the content.
     * @return the template content
     */
    public static String loadPhotoPlacemarkKml() {
        AssetManager assetManager = CoreApplication.getAppContext().getAssets();
        InputStream input = null;

        // a missing asset is logged and a null stream is passed on
        try {
            input = assetManager.open("photoPlacemark.kml");
        } catch (IOException e) {
            Timber.e(e, "");
        }

        String photoXml = FileUtils.readStreamToString(input);

        return photoXml;
    }

    /**
     * This method will read a file from the assets and return the content.
     * @return the template content
     */
    public static String loadProjectKml() {
        AssetManager assetManager = CoreApplication.getAppContext().getAssets();
        InputStream input = null;

        // a missing asset is logged and a null stream is passed on
        try {
            input = assetManager.open("project.kml");
        } catch (IOException e) {
            Timber.e(e, null);
        }

        String projectXml = FileUtils.readStreamToString(input);
        return projectXml;
    }

    /**
     * This method will read a file from the assets and return the content.
     * @return the template content
     */
    public static String loadTrackPlacemarkKml() {
        AssetManager assetManager = CoreApplication.getAppContext().getAssets();
        InputStream input = null;

        // a missing asset is logged and a null stream is passed on
        try {
            input = assetManager.open("trackPlacemark.kml");
        } catch (IOException e) {
            Timber.e(e, null);
        }

        String trackPlacemarkXml = FileUtils.readStreamToString(input);
        return trackPlacemarkXml;
    }

    public static String formatCoordinate(CCTrackLocation ccTrackLocation) {
        // Locale.US keeps the decimal point a dot whatever the device locale; KML wants longitude
        // before latitude.
        return String.format(Locale.US, "%f,%f,0.0", ccTrackLocation.getLongitude(), ccTrackLocation.getLatitude());
    }

    public static ArrayList<String> buildTourKml(List<CCTrackLocation> allLocations) {
        // The output is split into strings of up to 1000 steps each, so no single builder grows
        // without limit.
        final int bucketSize = 1000;
        int c = 0;
        double hd = 0, pt;
        // tt is a running average of the slope, and tp turns it into a camera tilt where 90 looks
        // at the horizon.
        double tt = 0, tp = 0; // For computing the smoothed tilt
        CCTrackLocation previousPointToUse = null;

        ArrayList<String> ccTrackLocationStrings = new ArrayList<>();
        StringBuilder ccTrackLocationBuilder = new StringBuilder();

        ccTrackLocationBuilder.append("<gx:Tour>\n<name>Preview</name>\n<gx:Playlist>\n");

        // only every fifth location is used
        for (int ccLocationIndex = 0; ccLocationIndex < allLocations.size(); ccLocationIndex += 5) {
            // A null builder means the last bucket was flushed, so a new one is started for the
            // next points.
            if (ccTrackLocationBuilder == null) {
                ccTrackLocationBuilder = new StringBuilder();
            }

            CCTrackLocation currentPointToUse = allLocations.get(ccLocationIndex);

            // The first point only seeds previousPointToUse; a fly-to needs two points for the
            // heading and slope.
            if (previousPointToUse!=null) {
                hd = GeoUtils.bearingDegrees(previousPointToUse, currentPointToUse);
                pt = GeoUtils.slopeDegrees(previousPointToUse, currentPointToUse);

                // Each new slope moves the average halfway toward it; slopes 0 then 10 give 5, so
                // the tilt does not jump.
                tt += (pt - tt)*0.5; // this should help smooth it a bit
                tp = 90 + tt;

                ccTrackLocationBuilder.append("<gx:FlyTo>\n");
                ccTrackLocationBuilder.append("<gx:flyToMode>smooth</gx:flyToMode>\n"); // always smooth
                ccTrackLocationBuilder.append("<gx:duration>1.0</gx:duration>\n");

                ccTrackLocationBuilder.append("<Camera>\n");
                // The camera sits at the previous point, facing the current one along the computed
                // heading.
                ccTrackLocationBuilder.append( String.format(Locale.US, "<longitude>%3.5f</longitude>", previousPointToUse.getLongitude()));
                ccTrackLocationBuilder.append( String.format(Locale.US, "<latitude>%3.5f</latitude>", previousPointToUse.getLatitude()) );
                ccTrackLocationBuilder.append( String.format(Locale.US, "<altitude>%f</altitude>\n", 25f) );
                ccTrackLocationBuilder.append( String.format(Locale.US, "<heading>%.0f</heading>\n", hd) );
                ccTrackLocationBuilder.append( String.format(Locale.US, "<tilt>%.1f</tilt>\n", tp) );
                ccTrackLocationBuilder.append( String.format(Locale.US, "<roll>%.0f</roll>\n", 0f) );
                ccTrackLocationBuilder.append("</Camera>\n");
                ccTrackLocationBuilder.append("</gx:FlyTo>\n");
            }

            // c counts every sampled point, including the first one that adds no fly-to.
            c++;

            if (c >= bucketSize) {
                ccTrackLocationStrings.add(ccTrackLocationBuilder.toString());

                c = 0;
                ccTrackLocationBuilder = null;
            }

            previousPointToUse = currentPointToUse;
        }

        // deal with a partially full bucket
        if (ccTrackLocationBuilder != null) {
            ccTrackLocationStrings.add(ccTrackLocationBuilder.toString());
        }

        // The closing tags are always a separate last element, so an empty input still gives the
        // opening and closing strings.
        ccTrackLocationStrings.add("</gx:Playlist>\n</gx:Tour>\n");
        return ccTrackLocationStrings;
    }

    public static ArrayList<String> buildPlacemarkCoordinates(List<CCTrackLocation> allLocations) {
        final int bucketSize = 1000;
        int c=0;
        // Throws on an empty list; the last element is found by identity so no comma follows the
        // final coordinate.
        CCTrackLocation lastLocation = allLocations.get(allLocations.size()-1);

        // build the coordinate strings
        StringBuilder ccTrackLocationBuilder = null;
        ArrayList<String> ccTrackLocationStrings = new ArrayList<>();

        for (CCTrackLocation ccTrackLocation : allLocations) {
            if (ccTrackLocationBuilder == null) {
                ccTrackLocationBuilder = new StringBuilder();
            }

            ccTrackLocationBuilder.append(formatCoordinate(ccTrackLocation));

            // This compares references, so a repeat of the same object earlier in the list also
            // loses its separator. KML separates coordinate tuples by whitespace.
            if (lastLocation!=ccTrackLocation) {
                ccTrackLocationBuilder.append(" ");
            }
            c++;

            // Each finished bucket ends with a comma unless it holds the last point, so joining
            // the strings gives one coordinate list.
            if (c==bucketSize) {
                ccTrackLocationStrings.add(ccTrackLocationBuilder.toString());

                c = 0;
                ccTrackLocationBuilder = null;
            }
        }

        // deal with a partially full bucket
        if (ccTrackLocationBuilder != null) {
            ccTrackLocationStrings.add(ccTrackLocationBuilder.toString());
        }

        return ccTrackLocationStrings;
    }
}
