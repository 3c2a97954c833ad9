/*
 * Converts between local tracks and photos and Parse records in both directions. An "Activity"
 * record carries a track's summary, metrics, classification and sync fields, and a "Media" record
 * carries one photo with a pointer to its activity record. The two writers build or refresh
 * records for upload, and the two readers fill local objects from downloaded records. Writers
 * remove optional keys instead of storing nulls, while the track reader only touches guarded
 * fields whose key is present. A reused record or track therefore keeps the values the other side
 * did not send.
 */
package com.telrivik.skitracks.importexport.sync.parse.mapper

import com.telrivik.skitracks.dataobjects.ActivityType
import com.telrivik.skitracks.dataobjects.SnowCondition
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.dataobjects.Weather
import com.telrivik.skitracks.importexport.sync.SyncDates
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import org.joda.time.DateTime
import app.util.nullIfBlank
import app.util.toSeconds

class ParseActivityMapper {

    /**
     * Fills either the passed existing record or a new "Activity" one. Reusing a fetched record
     * lets the caller save changes onto the same remote object, and every optional field is
     * removed when empty so old values do not linger on it.
     */
    fun toParseObject(track: CCTrack, existing: ParseObject? = null): ParseObject {
        val parseObject = existing ?: ParseObject.create("Activity")
        parseObject.put("name", track.name)
        // Blank comments count as absent, so the key is removed rather than saved as whitespace.
        parseObject.putOrRemove("comment", track.comment.nullIfBlank())
        parseObject.put("duration", track.duration)
        // Only the first recorded location is stored as the activity's position, and a track with
        // no locations has the key removed.
        track.locations.firstOrNull()?.let {
            parseObject.put("location", ParseGeoPoint(it.latitude, it.longitude))
        } ?: parseObject.remove("location")
        parseObject.put("timezone", track.tz)
        parseObject.put("distance", track.trackMetrics.distance)
        parseObject.put("elevationGain", track.trackMetrics.verticalGain)
        parseObject.put("elevationLoss", track.trackMetrics.verticalLoss)
        parseObject.put("speedAvg", track.trackMetrics.averageSpeed)
        parseObject.put("speedMax", track.trackMetrics.maxSpeed)
        parseObject.put("type", ActivityType.keyOf(track.activity))
        // The remote flag is the inverse of local visibility, and toTrack inverts it back.
        parseObject.put("hidden", !track.visible)
        parseObject.put("favourite", track.rating)
        parseObject.put("includeInSeason", track.includeInSeason)
        parseObject.put("weather", Weather.keyOf(track.weatherConditions))
        parseObject.put("conditions", SnowCondition.keyOf(track.snowConditions))
        parseObject.putOrRemove("platform", track.platform)
        // The "start" field is filled from startTime, converted from milliseconds to seconds,
        // e.g. 1500 ms becomes 1.5.
        parseObject.put("start", SyncDates.dateFromTimestamp(track.tz, track.startTime.millis.toDouble() / 1000.0))
        parseObject.putOrRemove("sensorDataUpdatedAt", track.sensorDataModifiedAt?.toDate())
        parseObject.put("syncVersion", track.syncVersion)
        parseObject.putOrRemove("syncIdentifier", track.syncIdentifier)
        return parseObject
    }

    /**
     * Overlays a remote record onto the passed track, or onto a new one. The first group of fields
     * is always overwritten, even when the key is missing remotely, while each has-guarded field
     * keeps the track's current value when its key is absent.
     */
    fun toTrack(remote: ParseObject, track: CCTrack? = null): CCTrack {
        val result = track ?: CCTrack()
        result.name = remote.getString("name")
        result.comment = remote.getString("comment")
        result.activity = ActivityType.from(remote.getString("type"))
        result.platform = remote.getString("platform")
        result.rating = remote.getInt("favourite")
        result.visible = !remote.getBoolean("hidden")
        result.syncVersion = remote.getInt("syncVersion")
        result.parseId = remote.objectId

        if (remote.has("weather")) result.weatherConditions = Weather.fromKey(remote.getString("weather"))
        if (remote.has("conditions")) result.snowConditions = SnowCondition.fromKey(remote.getString("conditions"))
        if (remote.has("includeInSeason")) result.includeInSeason = remote.getBoolean("includeInSeason")
        if (remote.has("syncIdentifier")) result.syncIdentifier = remote.getString("syncIdentifier")
        if (remote.has("timezone")) result.tz = remote.getInt("timezone")
        if (remote.has("sensorDataUpdatedAt")) result.sensorDataModifiedAt = DateTime(remote.getDate("sensorDataUpdatedAt"))

        if (remote.has("duration")) result.duration = remote.getDouble("duration")
        if (remote.has("distance")) result.trackMetrics.distance = remote.getDouble("distance")
        if (remote.has("speedAvg")) result.trackMetrics.averageSpeed = remote.getDouble("speedAvg")
        if (remote.has("speedMax")) result.trackMetrics.maxSpeed = remote.getDouble("speedMax")
        if (remote.has("elevationLoss")) result.trackMetrics.verticalLoss = remote.getDouble("elevationLoss")
        if (remote.has("elevationGain")) result.trackMetrics.verticalGain = remote.getDouble("elevationGain")
        return result
    }

    /**
     * Always creates a fresh "Media" record linked to the given activity record. The photo
     * timestamp is placed at the activity's timezone offset, and that offset is stored beside it
     * so toTrackPhoto can read it back.
     */
    fun toMediaObject(trackPhoto: CCTrackPhoto, timezone: Int, activityRecord: ParseObject): ParseObject {
        val record = ParseObject.create("Media")
        record.put("altitude", trackPhoto.altitude)
        record.put("location", ParseGeoPoint(trackPhoto.latitude, trackPhoto.longitude))
        record.put("takenAt", SyncDates.dateFromTimestamp(timezone, trackPhoto.timestamp))
        record.put("timezone", timezone)
        record.put("activity", activityRecord)
        record.put("name", trackPhoto.image)
        record.put("type", "image")
        record.put("externalRef", "file:${trackPhoto.image}")
        return record
    }

    /**
     * Rebuilds a photo from a "Media" record. takenAt is shifted to the stored timezone offset and
     * reduced from milliseconds to seconds. The stored name fills both image and thumbnail, which
     * the sync tasks then overwrite with the downloaded file name.
     */
    fun toTrackPhoto(media: ParseObject): CCTrackPhoto {
        val parseGeoPoint = media.getParseGeoPoint("location")
        val timezone = media.getInt("timezone")
        return CCTrackPhoto(
                latitude = parseGeoPoint.latitude,
                longitude = parseGeoPoint.longitude,
                altitude = media.getDouble("altitude"),
                timestamp = SyncDates.toDateTimeAtOffset(timezone, media.getDate("takenAt")).millis.toSeconds(),
                image = media.getString("name"),
                thumbnail = media.getString("name"),
                parseID = media.objectId)
    }
}
