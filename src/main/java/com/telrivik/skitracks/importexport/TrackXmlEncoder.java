/*
 * Serializes a track's descriptive fields and metrics into a single XML "track" element, returned
 * as a string, and provides the entity escaping shared with the GPX exporter and the XML parser.
 * The element and attribute names written by toXml are the ones TrackXmlParser reads back. toXml
 * also changes the track passed in when it has no platform.
 */
package com.telrivik.skitracks.importexport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.SnowCondition;
import com.telrivik.skitracks.dataobjects.Weather;
import com.telrivik.skitracks.utils.TimeFormats;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrackXmlEncoder {

    /**
     * Returns the document as a string and writes nothing itself. Fields are concatenated in a
     * fixed order: the XML declaration and comment, then the track element with its attributes,
     * then the metrics child.
     */
    public static String toXml(CCTrack track){
        // Only the owner attribute reads this. When no address is stored under
        // "default_email_preference" it falls back to the given default.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!-- Created using CCXMLEncoder, Copyright 2016 Vendor Company. -->\n";

        // A null comment becomes an empty description attribute, which the parser reads back as an
        // empty comment.
        String comment;
        if(track.getComment() != null) {
            comment = track.getComment();
        }else{
            comment = "";
        }

        // Every metrics element below calls a getter on this object, so the track must already
        // carry metrics before it is encoded.
        CCTrackMetrics metrics = track.getTrackMetrics();
        // This changes the caller's track object as well as the output, so a later save of that
        // track keeps the filled-in platform.
        if(track.getPlatform() == null || track.getPlatform().isEmpty()){
            // Fill in the platform when the track has none.
            track.setPlatform(CCTrack.Companion.getUserAgent(CoreApplication.getAppContext()));
        }

        // Dates keep their milliseconds. The tz value is in seconds, so 3600 becomes a +01:00 zone.
        String tracktag = "<track version=\"1.0\" \n" +
                "\tparseObjectId=\""+ track.getParseId() +"\" \n" +
                "\tstart=\""+ new DateTime((long) (track.getStartDate() * 1000),DateTimeZone.forOffsetMillis(track.getTz() * 1000)).toString() +"\" \n" +
                "\tfinish=\""+new DateTime((long) (track.getFinishDate() * 1000),DateTimeZone.forOffsetMillis(track.getTz() * 1000)).toString() +"\" \n" +
                "\tduration=\""+ track.getDuration() +"\" \n" +
                "\ttz=\""+ TimeFormats.formatOffset(track.getTz()) +"\" \n" +
                "\tname=\""+ escapeXml(track.getName()) +"\" \n" +
                "\tdescription=\""+ escapeXml(comment) +"\" \n" +
                "\tactivity=\""+ ActivityType.keyOf(track.getActivity()) +"\" \n" +
                "\tconditions=\""+ SnowCondition.keyOf(track.getSnowConditions()) +"\" \n" +
                "\tweather=\""+ Weather.keyOf(track.getWeatherConditions()) +"\" \n" +
                "\trating=\""+ track.getRating() +"\" \n" +
                "\tdevice=\""+track.getPlatform()+"\" \n" +
                "\tsensors=\"" + (track.isBarometerEnabled() ? "barometer" : "") + "\" \n" +
                "\tcreated=\""+(track.getCreatedAt() == null ? "" : track.getCreatedAt())+"\" \n" +
                "\tmodified=\""+(track.getModifiedAt() == null ? "" : track.getModifiedAt())+"\" \n" +
                "\towner=\""+ sp.getString("default_email_preference", "app@vendor.example") +"\">\n";
        // Some element names differ from the getters: totalascent and totaldescent hold vertical
        // gain and loss, and descentdistance and ascentdistance hold the distances descended and
        // ascended. readMetrics maps the same names back. The closing track tag is written here,
        // after the metrics.
        String metricsString =  "\t<metrics>\n" +
                "\t\t<maxspeed>"+ metrics.getMaxSpeed() +"</maxspeed>\n" +
                "\t\t<maxdescentspeed>"+ metrics.getMaxDescentSpeed() +"</maxdescentspeed>\n" +
                "\t\t<maxascentspeed>"+ metrics.getMaxAscentSpeed() +"</maxascentspeed>\n" +
                "\t\t<maxdescentsteepness>"+ metrics.getMaxDescentSteepness() +"</maxdescentsteepness>\n" +
                "\t\t<maxascentsteepness>"+ metrics.getMaxAscentSteepness() +"</maxascentsteepness>\n" +
                "\t\t<maxverticaldescentspeed>"+ metrics.getMaxVerticalDescentSpeed() +"</maxverticaldescentspeed>\n" +
                "\t\t<maxverticalascentspeed>"+ metrics.getMaxVerticalAscentSpeed() +"</maxverticalascentspeed>\n" +
                "\t\t<totalascent>"+ metrics.getVerticalGain() +"</totalascent>\n" +
                "\t\t<totaldescent>"+ metrics.getVerticalLoss() +"</totaldescent>\n" +
                "\t\t<maxaltitude>"+ metrics.getMaxAltitude() +"</maxaltitude>\n" +
                "\t\t<minaltitude>"+ metrics.getMinAltitude() +"</minaltitude>\n" +
                "\t\t<distance>"+ metrics.getDistance() +"</distance>\n" +
                "\t\t<profiledistance>"+ metrics.getProfileDistance() +"</profiledistance>\n" +
                "\t\t<descentdistance>"+ metrics.getDistanceDescended() +"</descentdistance>\n" +
                "\t\t<ascentdistance>"+ metrics.getDistanceAscended() +"</ascentdistance>\n" +
                "\t\t<averagespeed>"+ metrics.getAverageSpeed() +"</averagespeed>\n" +
                "\t\t<averagedescentspeed>"+ metrics.getAverageDescentSpeed() +"</averagedescentspeed>\n" +
                "\t\t<averageascentspeed>"+ metrics.getAverageAscentSpeed() +"</averageascentspeed>\n" +
                "\t\t<duration>"+ metrics.getDuration() +"</duration>\n" +
                "\t\t<startaltitude>"+ metrics.getStartAltitude() +"</startaltitude>\n" +
                "\t\t<finishaltitude>"+ metrics.getFinishAltitude() +"</finishaltitude>\n" +
                "\t\t<ascents>"+ metrics.getAscents() +"</ascents>\n" +
                "\t\t<descents>"+ metrics.getDescents() +"</descents>\n" +
                "\t\t<laps>"+ metrics.getLaps() +"</laps>\n" +
                "\t</metrics>\n" +
                "</track>";

        return header +tracktag +metricsString;
    }



    /**
     * Replaces the five XML special characters with entities so that free text is safe inside both
     * attribute values and element text. Null is returned unchanged.
     */
    public static String escapeXml(String xml)
    {
        // The ampersand is replaced first, so entities created by later steps are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c", not "a&amp;lt;b&amp;c".
        return xml != null ? xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;") : xml;
    }

    public static String unescapeXml(String xml)
    {
        // Ampersand is unescaped first, so "&amp;lt;" comes out as "<" rather than "&lt;", and
        // this is not an exact inverse of escapeXml.
        return xml != null ? xml.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'") : xml;
    }

}
