/*
 * Immutable sample of timestamp, velocity, distance and elevation that can be passed inside an
 * Android Parcel. Equality and hashing cover all four doubles. The order in which writeToParcel
 * writes the fields matches the positional order in which the creator reads them back.
 */
package com.telrivik.skitracks.dataobjects

import android.os.Parcel
import android.os.Parcelable

class CCTrackMetricsItem(
    val timestamp: Double = 0.0,
    val velocity: Double = 0.0,
    private val distance: Double = 0.0,
    val elevation: Double = 0.0
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Doubles are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches how Double.hashCode treats those values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CCTrackMetricsItem) return false
        return timestamp.compareTo(other.timestamp) == 0 &&
            velocity.compareTo(other.velocity) == 0 &&
            distance.compareTo(other.distance) == 0 &&
            elevation.compareTo(other.elevation) == 0
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + velocity.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + elevation.hashCode()
        return result
    }

    override fun toString(): String =
        "CCTrackMetricsItem(mTimestamp=$timestamp, mVelocity=$velocity, mDistance=$distance, mElevation=$elevation)"

    /**
     * Field order here must match the constructor argument order in createFromParcel; swapping two
     * writes would silently swap the values on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(timestamp)
        dest.writeDouble(velocity)
        dest.writeDouble(distance)
        dest.writeDouble(elevation)
    }

    class CCTrackMetricsItemCreator : Parcelable.Creator<CCTrackMetricsItem> {
        override fun createFromParcel(parcel: Parcel) = CCTrackMetricsItem(
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble()
        )

        override fun newArray(size: Int) = arrayOfNulls<CCTrackMetricsItem>(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is how the Android Parcel machinery
         * finds the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CCTrackMetricsItem> = CCTrackMetricsItemCreator()
    }
}
