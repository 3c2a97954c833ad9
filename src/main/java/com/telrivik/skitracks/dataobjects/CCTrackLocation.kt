/*
 * Holds one track point (segment id, timestamp, position, altitude, speed, heading and two
 * accuracies) as mutable values. It can turn that point into an Android Location and carry it
 * across Parcel boundaries. writeToParcel and TrackLocationCreator.createFromParcel work as a
 * pair: one Int followed by eight Doubles, in constructor parameter order, so adding or moving a
 * field means changing both. equals and hashCode cover the same nine fields, so two points with
 * identical values count as the same element in a set or key in a map.
 */
package com.telrivik.skitracks.dataobjects

import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable

class CCTrackLocation constructor(
        var segmentId: Int = 0,
        var timestamp: Double = 0.0,
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var altitude: Double = 0.0,
        var velocity: Double = 0.0,
        var heading: Double = 0.0,
        var horizontalAccuracy: Double = 0.0,
        var verticalAccuracy: Double = 0.0
) : IntHolder(), Parcelable {

    /**
     * To location
     *
     * @return Equivalent Location object
     */
    fun toLocation(): Location {
        // The provider is fixed to GPS whatever the point's real source, and segmentId and
        // verticalAccuracy are not copied into the Location.
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.altitude = altitude
        location.accuracy = horizontalAccuracy.toFloat()
        // A negative heading is treated as having no heading: for -1.0 the bearing stays unset,
        // while 0.0 sets a bearing of 0.
        if (heading >= 0) location.bearing = heading.toFloat()
        location.speed = velocity.toFloat()
        // Location.time is in milliseconds, so timestamp is scaled by 1000 and truncated toward
        // zero: 12.3456 becomes 12345.
        location.time = (timestamp * 1000).toLong()
        return location
    }

    /**
     * 0 reports that none of the written values is a file descriptor.
     */
    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is CCTrackLocation -> false
        segmentId != other.segmentId -> false
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // which matches the Double.hashCode calls in hashCode and keeps equal objects hashing
        // alike.
        java.lang.Double.compare(timestamp, other.timestamp) != 0 -> false
        java.lang.Double.compare(latitude, other.latitude) != 0 -> false
        java.lang.Double.compare(longitude, other.longitude) != 0 -> false
        java.lang.Double.compare(altitude, other.altitude) != 0 -> false
        java.lang.Double.compare(velocity, other.velocity) != 0 -> false
        java.lang.Double.compare(heading, other.heading) != 0 -> false
        java.lang.Double.compare(horizontalAccuracy, other.horizontalAccuracy) != 0 -> false
        java.lang.Double.compare(verticalAccuracy, other.verticalAccuracy) != 0 -> false
        else -> true
    }

    override fun hashCode(): Int {
        var result = segmentId
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + altitude.hashCode()
        result = 31 * result + velocity.hashCode()
        result = 31 * result + heading.hashCode()
        result = 31 * result + horizontalAccuracy.hashCode()
        result = 31 * result + verticalAccuracy.hashCode()
        return result
    }

    override fun toString(): String =
            "CCTrackLocation(segmentId=$segmentId," +
                    " timestamp=$timestamp," +
                    " latitude=$latitude," +
                    " longitude=$longitude," +
                    " altitude=$altitude," +
                    " velocity=$velocity," +
                    " heading=$heading," +
                    " haccuracy=$horizontalAccuracy," +
                    " vaccuracy=$verticalAccuracy)"

    /**
     * The write order here must match the read order in createFromParcel exactly, and flags are
     * ignored.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(segmentId)
        dest.writeDouble(timestamp)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(altitude)
        dest.writeDouble(velocity)
        dest.writeDouble(heading)
        dest.writeDouble(horizontalAccuracy)
        dest.writeDouble(verticalAccuracy)
    }

    /**
     * Track location parcel creator
     */
    class TrackLocationCreator : Parcelable.Creator<CCTrackLocation> {
        override fun createFromParcel(source: Parcel): CCTrackLocation = CCTrackLocation(
                source.readInt(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble()
        )

        override fun newArray(size: Int): Array<CCTrackLocation?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CCTrackLocation> = TrackLocationCreator()
    }
}
