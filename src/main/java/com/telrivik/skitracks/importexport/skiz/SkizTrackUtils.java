/*
 * Helpers shared by the SKIZ import code. They parse a Track.xml stream into a track marked
 * visible with no modified time, and they test whether a track's metrics hold any nonzero value.
 */
package com.telrivik.skitracks.importexport.skiz;

import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.importexport.TrackXmlParser;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParserException;

public class SkizTrackUtils {

    public static CCTrack readTrack(InputStream stream) throws IOException, XmlPullParserException {
        TrackXmlParser trackReader = new TrackXmlParser();
        // Visibility is forced to true and the modified time is cleared, leaving the caller to set
        // it; importTrack sets it to now.
        CCTrack track = trackReader.parse(stream);
        track.setVisible(true);
        track.setModifiedAt((DateTime) null);
        return track;
    }

    /**
     * True only when every listed field is exactly zero; one nonzero value, such as a distance of
     * 0.5, makes it false. A NaN field also makes it false, because NaN == 0.0 is false.
     */
    public static boolean isEmptyMetrics(CCTrackMetrics metrics) {
        return (metrics.getDuration() == 0.0 && metrics.getDistance() == 0.0 && metrics.getDistanceAscended() == 0.0
                && metrics.getDistanceDescended() == 0.0 && metrics.getVerticalGain() == 0.0 && metrics.getVerticalLoss() == 0.0
                && metrics.getStartAltitude() == 0.0 && metrics.getFinishAltitude() == 0.0 && metrics.getAscents() == 0
                && metrics.getDescents() == 0 && metrics.getAverageSpeed() == 0.0 && metrics.getMaxSpeed() == 0.0
                && metrics.getAverageAscentSpeed() == 0.0 && metrics.getAverageDescentSpeed() == 0.0
                && metrics.getMovingAverageSpeed() == 0.0 && metrics.getMaxAscentSpeed() == 0.0
                && metrics.getMaxDescentSpeed() == 0.0 && metrics.getProfileDistance() == 0.0 && metrics.getLaps() == 0);
    }
}
