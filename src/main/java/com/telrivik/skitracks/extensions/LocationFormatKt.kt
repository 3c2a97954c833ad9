/*
 * Formats coordinates as degrees, minutes and seconds with a hemisphere letter, measures distance
 * between track locations, and finds the point lying a given distance along a list of them. Both
 * coordinate formatters split the absolute value the same way and return a blank-location string
 * when the input is out of range. Distance and interpolation are delegated to GeoUtils.
 */
@file:JvmName("LocationFormatKt")

package com.telrivik.skitracks.extensions

import android.content.Context
import com.telrivik.skitracks.R
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.utils.GeoUtils
import kotlin.math.abs
import kotlin.math.floor

fun Double.formatLatitudeLongitude(context: Context): String {

    if (this < -90 || this > 90) {
        return context.getString(R.string.blank_location)
    }

    // Whole degrees, then whole minutes of the remainder, then fractional seconds; for example
    // 45.5125 gives 45, then 0.5125 × 60 = 30.75 so 30 minutes, then 0.75 × 60 = 45 seconds.
    var value = abs(this)
    val latitudeDegrees = floor(value)
    value -= latitudeDegrees
    value *= 60.0
    val latitudeMinutes = floor(value)
    value -= latitudeMinutes
    value *= 60.0
    val latitudeSeconds = value

    val direction = if (this < 0) context.getString(R.string.south_abbreviated) else context.getString(R.string.north_abbreviated)

    return context.getString(R.string.location_format, latitudeDegrees, latitudeMinutes, latitudeSeconds, direction)
}

fun Double.formatLongitude(context: Context): String {
    if (this < -180 || this > 180) {
        return context.getString(R.string.blank_location)
    }

    var value = abs(this)
    val longitudeDegrees = floor(value)
    value -= longitudeDegrees
    value *= 60.0
    val longitudeMinutes = floor(value)
    value -= longitudeMinutes
    value *= 60.0
    val longitudeSeconds = value

    val direction = if (this < 0) context.getString(R.string.west_abbreviated) else context.getString(R.string.east_abbreviated)

    return context.getString(R.string.location_format, longitudeDegrees, longitudeMinutes, longitudeSeconds, direction)
}


fun CCTrackLocation.distanceBetween(toLoc: CCTrackLocation, usingVertical: Boolean = false): Double =
        GeoUtils.distance(this, toLoc, usingVertical)

fun List<CCTrackLocation>.locationAtDistance(distance: Double): CCTrackLocation? {
    // Throws IllegalStateException when fewer than two locations are given.
    check(this.size >= 2)
    var startLocation: CCTrackLocation? = null
    var totalDistance = 0.0
    this.forEach {

        startLocation?.let { start ->
            val section = start.distanceBetween(it, true)
            totalDistance += section
            when {
                totalDistance == distance -> return it
                // The fraction is measured from start. For example, with 100 covered before this
                // section, a section of 50 and a target of 120, the total is 150 and the fraction
                // is (50 − 30) / 50 = 0.4.
                totalDistance > distance -> {
                    // interpolate location between start and next
                    return GeoUtils.interpolateByFraction(start, it, ((section - (totalDistance - distance)) / section).toFloat())
                }
            }
        }
        startLocation = it
    }
    // Reached only when the target lies beyond the whole track's length.
    return null
}
