/*
 * Photo record tied to a track, holding position, accuracy, image and thumbnail strings, two Joda
 * timestamps and an optional remote identifier, and passable through an Android Parcel. Equality
 * and hashing cover every field and treat null dates and identifiers as ordinary values.
 * writeToParcel and the creator share one fixed field order, so a new field must be added at the
 * same position in both, and also to equals, hashCode and toString.
 */
package com.telrivik.skitracks.dataobjects

import android.os.Parcel
import android.os.Parcelable

import org.joda.time.DateTime

class CCTrackPhoto(
    var trackID: Int = 0,
    var timestamp: Double = 0.0,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var altitude: Double = 0.0,
    var hAccuracy: Double = 0.0,
    var vAccuracy: Double = 0.0,
    var image: String,
    var thumbnail: String,
    var modifiedAt: DateTime? = null,
    var createdAt: DateTime? = null,
    var parseID: String? = null
) : IntHolder(), Parcelable {

    /**
     * Builds a photo with trackID 0 and every other field at its default, so only image and
     * thumbnail are set.
     */
    constructor(image: String, thumbnail: String) : this(0, image = image, thumbnail = thumbnail)

    override fun describeContents() = 0

    /**
     * Double fields use compareTo, so NaN matches NaN and 0.0 differs from -0.0; nullable fields
     * are equal when both are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CCTrackPhoto) return false
        return trackID == other.trackID &&
            timestamp.compareTo(other.timestamp) == 0 &&
            latitude.compareTo(other.latitude) == 0 &&
            longitude.compareTo(other.longitude) == 0 &&
            altitude.compareTo(other.altitude) == 0 &&
            hAccuracy.compareTo(other.hAccuracy) == 0 &&
            vAccuracy.compareTo(other.vAccuracy) == 0 &&
            image == other.image &&
            thumbnail == other.thumbnail &&
            modifiedAt == other.modifiedAt &&
            createdAt == other.createdAt &&
            parseID == other.parseID
    }

    override fun hashCode(): Int {
        var result = trackID
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + altitude.hashCode()
        result = 31 * result + hAccuracy.hashCode()
        result = 31 * result + vAccuracy.hashCode()
        result = 31 * result + image.hashCode()
        result = 31 * result + thumbnail.hashCode()
        // Null dates and parseID add 0, which keeps the hash consistent with equals treating two
        // nulls as equal.
        result = 31 * result + (modifiedAt?.hashCode() ?: 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (parseID?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "CCTrackPhoto(trackID=$trackID, timestamp=$timestamp, latitude=$latitude, longitude=$longitude, " +
            "altitude=$altitude, hAccuracy=$hAccuracy, vAccuracy=$vAccuracy, image=$image, thumbnail=$thumbnail, " +
            "modifiedAt=$modifiedAt, createdAt=$createdAt, parseID=$parseID)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(trackID)
        dest.writeDouble(timestamp)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(altitude)
        dest.writeDouble(hAccuracy)
        dest.writeDouble(vAccuracy)
        dest.writeString(image)
        dest.writeString(thumbnail)
        // The Joda DateTime is written as a Serializable and may be null; the creator casts what
        // it reads back to DateTime?.
        dest.writeSerializable(modifiedAt)
        dest.writeSerializable(createdAt)
        dest.writeString(parseID)
    }

    class CCTrackPhotoCreator : Parcelable.Creator<CCTrackPhoto> {
        /**
         * Reads in the same order writeToParcel writes; if image or thumbnail comes back null, the
         * non-null assertion throws NullPointerException, while the dates and parseID may be null.
         */
        override fun createFromParcel(parcel: Parcel) = CCTrackPhoto(
            parcel.readInt(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readSerializable() as DateTime?,
            parcel.readSerializable() as DateTime?,
            parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<CCTrackPhoto>(size)
    }

    companion object {
        /**
         * Static CREATOR field that the Android Parcelable contract requires for rebuilding
         * photos.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CCTrackPhoto> = CCTrackPhotoCreator()
    }

}
