/*
 * Reads the XML written by TrackXmlEncoder back into a CCTrack. parse opens a pull parser on the
 * stream and moves to the root element. readTrack fills the track fields from the root's
 * attributes, applying defaults for missing ones, then scans the children for metrics. readMetrics
 * walks the metric elements and uses readDouble or readInt to consume each element's text. Every
 * helper expects the parser on a particular event and leaves it on a known one, so the calls must
 * stay in this order.
 */
package com.telrivik.skitracks.importexport;

import android.util.Xml;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.SnowCondition;
import com.telrivik.skitracks.dataobjects.Weather;
import com.telrivik.skitracks.utils.TimeFormats;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackXmlParser{
    /**
     * In XmlPullParser.require a null namespace means the namespace is not checked, so only the
     * event type and element name must match.
     */
    private static final String namespace = null; // We don't use namespaces

    /**
     * Called with the parser on a start tag. If text follows, it is parsed and the parser is moved
     * to the element's end tag. An empty element yields 0 and leaves the parser on its end tag.
     * Either way, the caller's next call to next() continues after the element.
     */
    private double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
        double result = 0;
        int type = parser.next();
        if (type == parser.TEXT) {
            // Double.parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity", so
            // any double the encoder wrote by string concatenation reads back. Other text throws
            // NumberFormatException.
            result = Double.parseDouble(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    private int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        int type = parser.next();
        if (type == parser.TEXT) {
            // Unlike parseDouble, Integer.parseInt does not trim, so the text must be bare digits
            // with an optional sign. "3" parses, while " 3" or "3.0" throws NumberFormatException.
            result = Integer.parseInt(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    /**
     * Expects the parser on the metrics start tag and returns with it on the metrics end tag.
     * Elements that are missing keep whatever value a new CCTrackMetrics starts with.
     */
    private CCTrackMetrics readMetrics(XmlPullParser parser) throws XmlPullParserException, IOException {
        CCTrackMetrics metrics = new CCTrackMetrics();
        parser.require(XmlPullParser.START_TAG, namespace,"metrics");
        while (true) {
            int eventType = parser.next();
            // Each child's end tag is consumed by its reader, so the first end tag this loop sees
            // is the closing metrics tag.
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }

            // Whitespace text between the children arrives here and is skipped.
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("maxspeed")) {
                metrics.setMaxSpeed(readDouble(parser));
            }else if(name.equals("maxdescentspeed")) {
                metrics.setMaxDescentSpeed(readDouble(parser));
            }else if(name.equals("maxascentspeed")) {
                metrics.setMaxAscentSpeed(readDouble(parser));
            }else if(name.equals("maxdescentsteepness")) {
                metrics.setMaxDescentSteepness(readDouble(parser));
            }else if(name.equals("maxascentsteepness")) {
                metrics.setMaxAscentSteepness(readDouble(parser));
            }else if(name.equals("maxverticaldescentspeed")) {
                metrics.setMaxVerticalDescentSpeed(readDouble(parser));
            }else if(name.equals("maxverticalascentspeed")) {
                metrics.setMaxVerticalAscentSpeed(readDouble(parser));
            }else if(name.equals("totalascent")) {
                metrics.setVerticalGain(readDouble(parser));
            }else if(name.equals("totaldescent")) {
                metrics.setVerticalLoss(readDouble(parser));
            }else if(name.equals("maxaltitude")) {
                metrics.setMaxAltitude(readDouble(parser));
            }else if(name.equals("minaltitude")) {
                metrics.setMinAltitude(readDouble(parser));
            }else if(name.equals("distance")) {
                metrics.setDistance(readDouble(parser));
            }else if(name.equals("profiledistance")) {
                metrics.setProfileDistance(readDouble(parser));
            }else if(name.equals("descentdistance")) {
                metrics.setDistanceDescended(readDouble(parser));
            }else if(name.equals("ascentdistance")) {
                metrics.setDistanceAscended(readDouble(parser));
            }else if(name.equals("averagespeed")) {
                metrics.setAverageSpeed(readDouble(parser));
            }else if(name.equals("averagedescentspeed")) {
                metrics.setAverageDescentSpeed(readDouble(parser));
            }else if(name.equals("averageascentspeed")) {
                metrics.setAverageAscentSpeed(readDouble(parser));
            }else if(name.equals("duration")) {
                metrics.setDuration(readDouble(parser));
            }else if(name.equals("startaltitude")) {
                metrics.setStartAltitude(readDouble(parser));
            }else if(name.equals("finishaltitude")) {
                metrics.setFinishAltitude(readDouble(parser));
            }else if(name.equals("ascents")) {
                metrics.setAscents(readInt(parser));
            }else if(name.equals("descents")) {
                metrics.setDescents(readInt(parser));
            }else if(name.equals("laps")) {
                metrics.setLaps(readInt(parser));
            }else{
                // Skips an unknown element holding only text or nothing, ending on its end tag.
                // The skip does not handle an unknown element that has nested children.
                if (parser.next() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
            }
        }
        // Computed here rather than read from the file, which has no such element: a gain of 500
        // and a loss of 480 give 980.
        metrics.setTotalAltitude(metrics.getVerticalGain() + metrics.getVerticalLoss());
        return metrics;
    }

    /**
     * Expects the parser on the track start tag. Attributes are read first, and each absent one
     * gets a fixed default: -1 for duration and dates, 0 for rating and tz, UNKNOWN or SKIING for
     * the enums, and the localized no-name string for the name. The owner attribute is not read.
     */
    private CCTrack readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        CCTrack track = new CCTrack();
        parser.require(XmlPullParser.START_TAG,namespace,"track");
        String name = parser.getAttributeValue(null, "name");
        if(name != null){
            track.setName(TrackXmlEncoder.unescapeXml(name));
        }else{
            track.setName(CoreApplication.getAppContext().getString(R.string.no_name));
        }
        String duration = parser.getAttributeValue(null,"duration");
        if(duration != null){
            track.setDuration(Double.parseDouble(duration));
        }else{
            track.setDuration(-1);
        }
        String start = parser.getAttributeValue(null,"start");
        if(start != null){
            // Dividing by 1000.0 keeps sub-second precision as a fraction, so 1500 ms is stored as
            // 1.5 seconds, matching the encoder's multiply by 1000.
            track.setStartDate(TimeFormats.parseIsoDateTime(start).getMillis() / 1000.0); //NOTE: millis() will round to ms
        }else{
            track.setStartDate(-1);
        }
        String platform = parser.getAttributeValue(null,"device");
        if(platform != null){
            track.setPlatform(platform);
        }
        String finish = parser.getAttributeValue(null,"finish");
        if(finish != null){
            track.setFinishDate(TimeFormats.parseIsoDateTime(finish).getMillis() / 1000.0); //NOTE: millis() will round to ms
        }else{
            track.setFinishDate(-1);
        }
        String description = parser.getAttributeValue(null,"description");
        if(description != null){
            track.setComment(TrackXmlEncoder.unescapeXml(description));
        }else{
            track.setComment("");
        }
        String rating = parser.getAttributeValue(null,"rating");
        if(rating != null){
            // A rating attribute that is not an integer throws NumberFormatException, which ends
            // the whole parse.
            track.setRating(Integer.parseInt(rating));
        }else{
            track.setRating(0);
        }
        String weather = parser.getAttributeValue(null,"weather");
        if(weather != null){
            track.setWeatherConditions(Weather.fromKey(weather));
        }else{
            track.setWeatherConditions(Weather.UNKNOWN);
        }
        String conditions = parser.getAttributeValue(null,"conditions");
        if(conditions != null){
            track.setSnowConditions(SnowCondition.fromKey(conditions));
        }else{
            track.setSnowConditions(SnowCondition.UNKNOWN);
        }
        String activity = parser.getAttributeValue(null,"activity");
        if(activity != null){
            track.setActivity(ActivityType.fromKey(activity));
        }else{
            track.setActivity(ActivityType.SKIING);
        }
        String timezone = parser.getAttributeValue(null,"tz");
        if(timezone != null){
            // tz is stored as a number, and 0 (a zero offset) is used when the attribute is
            // absent.
            track.setTz(TimeFormats.parseOffsetString(timezone));
        }else{
            track.setTz(0);
        }
        String objectId = parser.getAttributeValue(null,"parseObjectId");
        if(objectId != null){
            track.setParseId(objectId);
        }
        String created = parser.getAttributeValue(null,"created");
        // The encoder writes an empty string for a null date, and the literal "null" is also
        // treated as absent, so neither reaches the ISO parser.
        if(created != null && !created.equals("null") && !created.isEmpty()) {
            track.setCreatedAt(TimeFormats.parseIsoDateTime(created));
        }
        String modified = parser.getAttributeValue(null,"modified");
        if(modified != null && !modified.equals("null") && !modified.isEmpty()) {
            track.setModifiedAtUtc(TimeFormats.parseIsoDateTime(modified));
        }
        String sensors = parser.getAttributeValue(null,"sensors");
        if(sensors != null) {
            // Sensors are read as a comma-separated list, and any entry equal to "barometer" sets
            // the flag. An empty attribute leaves it unset.
            String[] sensorsList = sensors.split(",");
            for (String sensor: sensorsList ) {
                if (sensor.equals("barometer")) {
                    track.setHasBarometer(true);
                    break;
                }
            }
        }
        Timber.d("NAME:" + name);


        // The scan stops at the first end tag it meets. In the encoder's layout that is the
        // closing track tag, because readMetrics has already consumed everything through the
        // metrics end tag.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("metrics")) {
                Timber.d("Read Metrics");
                track.setTrackMetrics(readMetrics(parser));
            }
        }

        return track;
    }

    /**
     * Takes ownership of the stream: it is closed in the finally block whether parsing succeeds or
     * throws, and the exception is passed on to the caller.
     */
    public CCTrack parse(InputStream in) throws XmlPullParserException, IOException {
        try{
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Passing a null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            // next(), which nextTag uses, does not report the declaration or comments, and nextTag
            // skips whitespace, so this lands on the root track start tag. Any other first event
            // throws XmlPullParserException.
            parser.nextTag();
            return readTrack(parser);
        }
        finally {
            in.close();
        }
    }

}
