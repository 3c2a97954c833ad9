/*
 * Converts tracks to and from the JSON layout used for sync, and moves that JSON in and out of
 * Parse files. toJson builds the document from the track's properties, metrics, sections and
 * location nodes. fromJson reads it back through readMetrics, sectionsFromJson, sectionFromJson
 * and locationsFromJson. Every top-level key is optional, but each metrics, node and section
 * object needs its required keys or a JSONException is thrown. toParseFile zips the serialized
 * JSON into the cache through SyncFileStore, and downloadActivityData reads such a file back and
 * parses it.
 */
package com.telrivik.skitracks.importexport.sync;

import app.util.TimeConversionKt;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.dataobjects.SnowCondition;
import com.telrivik.skitracks.dataobjects.Weather;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.utils.TimeFormats;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to convert a CCTrack to/from JSON
 */
public class TrackJsonMapper {
    /**
     * Writes a version 1 document. Enum-like fields are stored as keyOf keys, which fromJson reads
     * back with fromKey. Start, finish, metrics, activity and the track segment must be non-null,
     * because each is dereferenced here.
     */
    JSONObject toJson(CCTrack track) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", 1);

        // Track properties
        json.put("name", track.getName());
        // The description key is left out when the comment is null or empty, so on import the
        // track keeps its default comment.
        if (track.getComment() != null) {
            if (!track.getComment().isEmpty() && !track.getComment().equals("")) {
                json.put("description", track.getComment());
            }
        }
        json.put("start", track.getStartTime().toString());
        json.put("finish", track.getFinishTime().toString());
        // Stored as formatted text; parseOffsetSeconds turns it back into seconds on import.
        json.put("tz", TimeFormats.formatOffset(track.getTz()));
        json.put("duration", track.getDuration());
        CCTrackMetrics trackMetrics = track.getTrackMetrics();
        json.put("conditions", SnowCondition.keyOf(track.getSnowConditions()));
        json.put("weather", Weather.keyOf(track.getWeatherConditions()));
        json.put("includeInSeason", track.isIncludeInSeason());
        json.put("rating", track.getRating());
        json.put("activity", ActivityType.keyOf(track.getActivity()));

        JSONArray sensors = new JSONArray();
        // Only the barometer is ever listed. An empty array means no barometer, and fromJson
        // treats that the same as a missing key.
        if (track.hasBarometer()) {
            sensors.put("barometer");
        }
        json.put("sensors", sensors);

        // Metrics
        JSONObject metrics = new JSONObject();
        metrics.put("maxspeed", trackMetrics.getMaxSpeed());
        metrics.put("maxdescentspeed", trackMetrics.getMaxDescentSpeed());
        metrics.put("maxascentspeed", trackMetrics.getMaxAscentSpeed());
        metrics.put("maxdescentsteepness", trackMetrics.getMaxDescentSteepness());
        metrics.put("maxascentsteepness", trackMetrics.getMaxAscentSteepness());
        metrics.put("maxverticaldescentspeed", trackMetrics.getMaxVerticalDescentSpeed());
        metrics.put("maxverticalascentspeed", trackMetrics.getMaxVerticalAscentSpeed());
        // Key names differ from the getters: totalascent holds vertical gain and totaldescent
        // vertical loss. readMetrics must read the same keys.
        metrics.put("totalascent", trackMetrics.getVerticalGain());
        metrics.put("totaldescent", trackMetrics.getVerticalLoss());
        metrics.put("maxaltitude", trackMetrics.getMaxAltitude());
        metrics.put("minaltitude", trackMetrics.getMinAltitude());
        metrics.put("distance", trackMetrics.getDistance());
        metrics.put("descentdistance", trackMetrics.getDistanceDescended());
        metrics.put("ascentdistance", trackMetrics.getDistanceAscended());
        metrics.put("profiledistance", trackMetrics.getProfileDistance());
        metrics.put("averagespeed", trackMetrics.getAverageSpeed());
        metrics.put("averagedescentspeed", trackMetrics.getAverageDescentSpeed());
        metrics.put("averageascentspeed", trackMetrics.getAverageAscentSpeed());
        metrics.put("duration", trackMetrics.getDuration());
        metrics.put("startaltitude", trackMetrics.getStartAltitude());
        metrics.put("finishaltitude", trackMetrics.getFinishAltitude());
        metrics.put("ascents", trackMetrics.getAscents());
        metrics.put("descents", trackMetrics.getDescents());
        metrics.put("laps", trackMetrics.getLaps());
        json.put("metrics", metrics);

        // Segments
        JSONArray segments = new JSONArray();
        String activity = ActivityType.keyOf(track.getActivity());
        boolean isAlpine;
        // Alpine activities change how sections are numbered in the loop below.
        isAlpine = track.getActivity().isAlpine();

        List<CCTrackSection> allSegments = track.getTrackSegment().getSections();
        for (int i = 0; i < allSegments.size(); i++) {
            CCTrackSection ccSection = allSegments.get(i);
            int count = i;
            if (isAlpine) {
                // For alpine activities the count alternates by index parity: i=0 gives 1, i=1
                // gives 2, i=2 gives 1 again. For any other activity the count is the zero-based
                // index.
                count = i % 2 + 1;
            }
            segments.put(sectionToJson(ccSection, activity, count));
        }
        json.put("segments", segments);

        // Nodes
        JSONArray nodes = new JSONArray();
        // Each location becomes one node with short keys, and locationsFromJson requires all eight
        // of them on import.
        for (CCTrackLocation location : track.getTrackSegment().getLocations()) {
            JSONObject node = new JSONObject();
            node.put("ts", location.getTimestamp());
            node.put("lat", location.getLatitude());
            node.put("lon", location.getLongitude());
            node.put("alt", location.getAltitude());
            node.put("v", location.getVelocity());
            node.put("h", location.getHeading());
            node.put("h_acc", location.getHorizontalAccuracy());
            node.put("v_acc", location.getVerticalAccuracy());
            nodes.put(node);
        }
        json.put("nodes", nodes);

        return json;
    }

    /**
     * Accepts offsets shaped like ±HH:MM or ±HHMM. The sign comes from the first character, hours
     * from characters 1–2 and minutes from the last two. Example: "+05:30" gives 5*3600 + 30*60 =
     * 19800, and "-03:30" gives -10800 - 1800 = -12600. A trailing Z or z, or text shorter than
     * five characters, gives 0. Non-digits in the hour or minute positions throw
     * NumberFormatException.
     */
    int parseOffsetSeconds(String offset) {
        if (offset.toLowerCase(Locale.ENGLISH).endsWith("z")) {
            return 0;
        }
        if (offset.length() < 5) {
            // Return 0 for unrecognized
            return 0;
        }
        final boolean isNegative = offset.substring(0, 1).equals("-");
        int hourOffset = Integer.valueOf(offset.substring(1, 3));
        if (isNegative) {
            hourOffset = hourOffset * -1;
        }

        int minuteOffset = Integer.valueOf(offset.substring(offset.length() - 2));
        // Minutes take the sign of the hours so both parts shift the offset the same way.
        if (hourOffset < 0) {
            minuteOffset = minuteOffset * -1;
        }
        return hourOffset * 60 * 60 + minuteOffset * 60;
    }

    /**
     * Keeps the array order. Any element that is not an object, or that lacks a required key,
     * aborts the whole import with JSONException.
     */
    private List<CCTrackSection> sectionsFromJson(JSONArray json) throws JSONException {
        List<CCTrackSection> list = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonSection = json.getJSONObject(i);
            CCTrackSection ccSection = sectionFromJson(jsonSection);

            list.add(ccSection);
        }
        return list;
    }

    /**
     * name, start_ts, finish_ts and type are required in both section formats.
     */
    CCTrackSection sectionFromJson(JSONObject jsonSection) throws JSONException {
        CCTrackSection section = new CCTrackSection();
        section.setName(jsonSection.getString("name"));
        section.setStartTime(jsonSection.getDouble("start_ts"));
        section.setFinishTime(jsonSection.getDouble("finish_ts"));

        // A comment key marks the full format, because sectionToJson writes comment, possibly
        // empty, exactly when a section has metrics. Without it, only the legacy type is read.
        if (jsonSection.has("comment")) {
            section.setType(WinterActivityType.fromKey(jsonSection.getString("type")));
            // Map blank strings to null
            String comment = jsonSection.getString("comment");
            // Blank means empty or only whitespace, so the "" written for a null comment comes
            // back as null.
            if (kotlin.text.StringsKt.isBlank(comment)) {
                section.setComment(null);
            } else {
                section.setComment(comment);
            }
            if (jsonSection.has("category")) {
                section.setCategory(jsonSection.getString("category"));
            }

            if (jsonSection.has("link")) {
                section.setUrl(jsonSection.getString("link"));
            }
            if (jsonSection.has("uuid")) {
                section.setUuid(jsonSection.getString("uuid"));
            }
            // time, speed, distance, vertical, maxSpeed and maxSlope are required, and each absent
            // altitude becomes null. The value after the altitudes is computed from the timestamps
            // rather than read: start_ts 100 and finish_ts 460 give 360. The last two values are
            // fixed at zero.
            CCTrackSection.Metrics metrics = new CCTrackSection.Metrics(
                    jsonSection.getDouble("time"),
                    jsonSection.getDouble("speed"),
                    jsonSection.getDouble("distance"),
                    jsonSection.getDouble("vertical"),
                    jsonSection.getDouble("maxSpeed"),
                    jsonSection.getDouble("maxSlope"),
                    (jsonSection.has("minAltitude")) ? jsonSection.getDouble("minAltitude") : null,
                    (jsonSection.has("maxAltitude")) ? jsonSection.getDouble("maxAltitude") : null,
                    jsonSection.has("startAltitude") ? jsonSection.getDouble("startAltitude") : null,
                    jsonSection.has("finishAltitude") ? jsonSection.getDouble("finishAltitude") : null,
                    section.getFinishTime() - section.getStartTime(), 0.0d, 0.0d
            );
            section.setMetrics(metrics);
        } else {
            section.setLegacyType(SegmentKind.fromKey(jsonSection.getString("type")));
        }
        return section;
    }

    /**
     * Writes the legacy shape, with only the legacy kind's key as type, when the metrics are
     * empty. Otherwise it writes the full shape: comment, type key, metrics and whichever optional
     * fields are non-null.
     */
    JSONObject sectionToJson(CCTrackSection section, String activity, int count) throws JSONException {
        JSONObject jsonSection = new JSONObject();
        jsonSection.put("start_ts", section.getStartTime());
        jsonSection.put("activity", activity);
        jsonSection.put("finish_ts", section.getFinishTime());
        jsonSection.put("count", count);

        jsonSection.put("name", section.getName());
        if (section.getMetrics().isEmpty()) {
            jsonSection.put("type", section.getLegacyType().getKey());
        } else {
            // An empty string replaces a null comment, so the comment key is always present in the
            // full shape; sectionFromJson relies on that key to recognise it.
            if (section.getComment() == null) {
                jsonSection.put("comment", "");
            } else {
                jsonSection.put("comment", section.getComment());
            }
            jsonSection.put("type", section.getType().getKey());
            jsonSection.put("time", section.getMetrics().getTime());
            jsonSection.put("speed", section.getMetrics().getSpeed());
            jsonSection.put("distance", section.getMetrics().getDistance());
            jsonSection.put("vertical", section.getMetrics().getVertical());
            jsonSection.put("maxSpeed", section.getMetrics().getMaxSpeed());
            jsonSection.put("slope", section.getMetrics().getSlopeAngle());
            jsonSection.put("maxSlope", section.getMetrics().getMaxSlopeAngle());

            // Altitudes are left out rather than written as null, matching the has checks in
            // sectionFromJson.
            if (section.getMetrics().getMinAltitude() != null) {
                jsonSection.put("minAltitude", section.getMetrics().getMinAltitude());
            }
            if (section.getMetrics().getMaxAltitude() != null) {
                jsonSection.put("maxAltitude", section.getMetrics().getMaxAltitude());
            }
            if (section.getMetrics().getStartAltitude() != null) {
                jsonSection.put("startAltitude", section.getMetrics().getStartAltitude());
            }
            if (section.getMetrics().getFinishAltitude() != null) {
                jsonSection.put("finishAltitude", section.getMetrics().getFinishAltitude());
            }

            if (section.getCategory() != null) {
                jsonSection.put("category", section.getCategory());
            }
            if (section.getUrl() != null) {
                jsonSection.put("link", section.getUrl());
            }
            if (section.getUuid() != null) {
                jsonSection.put("uuid", section.getUuid());
            }
        }
        return jsonSection;
    }

    /**
     * Any absent key leaves the new track's default for that field. A key that is present but has
     * the wrong type throws JSONException and abandons the import.
     */
    public TrackImportResult fromJson(JSONObject json) throws JSONException {
        CCTrack track = new CCTrack();

        if (json.has("name")) {
            track.setName(json.getString("name"));
        }

        if (json.has("activity")) {
            track.setActivity(ActivityType.fromKey(json.getString("activity")));
        }

        if (json.has("description")) {
            track.setComment(json.getString("description"));
        }

        if (json.has("start")) {
            // start and finish are parsed as ISO text anchored to UTC, and their epoch
            // milliseconds are passed to toSeconds before being stored.
            track.setStartDate(TimeConversionKt.toSeconds(new DateTime(json.getString("start"), DateTimeZone.UTC).getMillis()));
        }

        if (json.has("finish")) {
            track.setFinishDate(TimeConversionKt.toSeconds(new DateTime(json.getString("finish"), DateTimeZone.UTC).getMillis()));
        }

        if (json.has("duration")) {
            track.setDuration(json.getDouble("duration"));
        }

        if (json.has("tz")) {
            // The offset text goes through parseOffsetSeconds, so an unrecognised form is stored
            // as zero seconds.
            track.setTz(parseOffsetSeconds(json.getString("tz")));
        }

        if (json.has("rating")) {
            track.setRating(json.getInt("rating"));
        }

        if (json.has("weather")) {
            track.setWeatherConditions(Weather.fromKey(json.getString("weather")));
        }

        if (json.has("conditions")) {
            track.setSnowConditions(SnowCondition.fromKey(json.getString("conditions")));
        }

        if (json.has("includeInSeason")) {
            track.setIncludeInSeason(json.getBoolean("includeInSeason"));
        }

        if (json.has("hidden")) {
            // hidden is inverted into visibility.
            track.setVisible(!json.getBoolean("hidden"));
        }

        if (json.has("platform")) {
            track.setPlatform(json.getString("platform"));
        }

        if (json.has("syncIdentifier")) {
            track.setSyncIdentifier(json.getString("syncIdentifier"));
        }

        if (json.has("syncVersion")) {
            track.setSyncVersion(json.getInt("syncVersion"));
        }

        if (json.has("parseObjectId")) {
            track.setParseId(json.getString("parseObjectId"));
        }

        if (json.has("sensors")) {
            JSONArray sensors = json.getJSONArray("sensors");

            // The loop stops at the first barometer entry. Other sensor names are ignored and
            // never clear the flag.
            for (int i = 0; i < sensors.length(); i++) {
                String sensor = sensors.getString(i);
                if (sensor.equals("barometer")) {
                    track.setHasBarometer(true);
                    break;
                }
            }
        }

        if (json.has("metrics")) {
            // Metrics are written into the track's existing metrics object, not into a new one.
            readMetrics(track.getTrackMetrics(), json.getJSONObject("metrics"));
        }

        if (json.has("nodes")) {
            track.getTrackSegment().setLocations(locationsFromJson(json.getJSONArray("nodes")));
        }

        if (json.has("segments")) {
            track.getTrackSegment().setSections(sectionsFromJson(json.getJSONArray("segments")));
        }

        // requiresProcessing is false unless the key exists and is true. noSegments is true only
        // when the key is missing, so an empty segments array still counts as having segments.
        boolean requiresProcessing = json.has("requiresProcessing") && json.getBoolean("requiresProcessing");
        boolean noSegments = !json.has("segments");
        return new TrackImportResult(track, requiresProcessing, noSegments);
    }

    /**
     * Sixteen keys, distance through descents, are required and throw JSONException when missing.
     * The eight optional ones, the altitudes, vertical speeds, profile distance and laps, leave
     * the existing value alone when absent.
     */
    void readMetrics(CCTrackMetrics metrics, JSONObject json) throws JSONException {
        metrics.setDistance(json.getDouble("distance"));
        metrics.setVerticalGain(json.getDouble("totalascent"));
        metrics.setVerticalLoss(json.getDouble("totaldescent"));

        metrics.setAverageSpeed(json.getDouble("averagespeed"));
        metrics.setMaxSpeed(json.getDouble("maxspeed"));
        metrics.setMaxAscentSpeed(json.getDouble("maxascentspeed"));
        metrics.setMaxDescentSpeed(json.getDouble("maxdescentspeed"));
        metrics.setMaxDescentSteepness(json.getDouble("maxdescentsteepness"));
        metrics.setMaxAscentSteepness(json.getDouble("maxascentsteepness"));

        // Total altitude is derived, not read: gain 500 plus loss 480 gives 980. It must run after
        // the gain and loss setters above.
        metrics.setTotalAltitude(metrics.getVerticalGain() + metrics.getVerticalLoss());
        metrics.setDistanceDescended(json.getDouble("descentdistance"));
        metrics.setDistanceAscended(json.getDouble("ascentdistance"));
        metrics.setAverageDescentSpeed(json.getDouble("averagedescentspeed"));
        metrics.setAverageAscentSpeed(json.getDouble("averageascentspeed"));
        metrics.setDuration(json.getDouble("duration"));
        metrics.setAscents(json.getInt("ascents"));
        metrics.setDescents(json.getInt("descents"));

        if (json.has("maxaltitude")) {
            metrics.setMaxAltitude(json.getDouble("maxaltitude"));
        }
        if (json.has("minaltitude")) {
            metrics.setMinAltitude(json.getDouble("minaltitude"));
        }
        if (json.has("startaltitude")) {
            metrics.setStartAltitude(json.getDouble("startaltitude"));
        }
        if (json.has("finishaltitude")) {
            metrics.setFinishAltitude(json.getDouble("finishaltitude"));
        }

        if (json.has("maxverticaldescentspeed")) {
            metrics.setMaxVerticalDescentSpeed(json.getDouble("maxverticaldescentspeed"));
        }
        if (json.has("maxverticalascentspeed")) {
            metrics.setMaxVerticalAscentSpeed(json.getDouble("maxverticalascentspeed"));
        }
        if (json.has("profiledistance")) {
            metrics.setProfileDistance(json.getDouble("profiledistance"));
        }
        if (json.has("laps")) {
            metrics.setLaps(json.getInt("laps"));
        }
    }

    /**
     * All eight node keys are required, and the locations keep the array order.
     */
    List<CCTrackLocation> locationsFromJson(JSONArray json) throws JSONException {
        List<CCTrackLocation> locations = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject node = json.getJSONObject(i);
            CCTrackLocation location = new CCTrackLocation();
            location.setTimestamp(node.getDouble("ts"));
            location.setLatitude(node.getDouble("lat"));
            location.setLongitude(node.getDouble("lon"));
            location.setAltitude(node.getDouble("alt"));
            location.setVelocity(node.getDouble("v"));
            location.setHeading(node.getDouble("h"));
            location.setHorizontalAccuracy(node.getDouble("h_acc"));
            location.setVerticalAccuracy(node.getDouble("v_acc"));
            locations.add(location);
        }
        return locations;
    }

    /**
     * trackTimeZoneOffset is in seconds. The file name is created printed by a formatter fixed to
     * UTC with the year_month_day_hour_minute_second pattern, plus ".json"; zipToCache adds ".zip"
     * to the stored file. toString(1) indents the JSON one space per level.
     */
    public ParseFile toParseFile(CCTrack track, DateTime created, int trackTimeZoneOffset) throws IOException, JSONException {
        DateTime localTrackTime = new DateTime(created, DateTimeZone.forOffsetMillis(trackTimeZoneOffset * 1000));
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy_MM_dd_HH_mm_ss").withZoneUTC();
        File cachedFile = new SyncFileStore().zipToCache(fmt.print(localTrackTime) + ".json", toJson(track).toString(1));
        return new ParseFile(cachedFile, "application/zip");
    }

    /**
     * Just delete a cached track file without loading json
     */
    public void deleteCachedFile(String fileName) {
        // The name must include the ".zip" suffix, because deleteCached uses it as given.
        new SyncFileStore().deleteCached(fileName);
    }

    /**
     * A track with no activityData file raises the not-in-activity error, carrying the object id.
     * Any failure while reading or parsing, including a JSONException from malformed text, is
     * rethrown as the download error with its message.
     */
    public JSONObject downloadActivityData(ParseObject ccTrackParse) throws ParseActivityDataDownloadErrorParse, ParseActivityDataNotInActivityErrorParse {
        ParseFile file = ccTrackParse.getParseFile("activityData");
        if (file == null) {
            throw new ParseActivityDataNotInActivityErrorParse(ccTrackParse.getObjectId());
        }
        // Read raw data

        try {
            String data = new SyncFileStore().readActivityData(file);
            return new JSONObject(data);
        } catch (Exception e) {
            String message;
            if (e instanceof ParseException) {
                ParseException exception = (ParseException) e;
                // Parse errors keep their code in front of the text: code 100 gives "100:"
                // followed by the message. Locale.US keeps the digits in plain ASCII.
                message = String.format(Locale.US, "%d:%s", exception.getCode(), e.getMessage());
            } else {
                message = e.getMessage();
            }
            throw new ParseActivityDataDownloadErrorParse(message);
        }
    }
}
