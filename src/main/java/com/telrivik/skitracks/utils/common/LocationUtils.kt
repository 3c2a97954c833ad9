/*
 * Converts Android fixes: copyWith builds a new Location from the same provider with chosen fields
 * replaced, and toTrackLocation maps a fix into the app's CCTrackLocation. Neither function keeps
 * any state.
 */
package com.telrivik.skitracks.utils.common

import android.location.Location
import android.os.Bundle
import app.util.toSeconds
import com.telrivik.skitracks.dataobjects.CCTrackLocation

/**
 * A null argument keeps the receiver's value, so this call can change a field but never clear it.
 */
fun Location.copyWith(
    time: Long? = null,
    latitude: Double? = null,
    longitude: Double? = null,
    altitude: Double? = null,
    accuracy: Float? = null,
    bearing: Float? = null,
    bearingAccuracy: Float? = null,
    speed: Float? = null,
    elapsedRealtimeNanos: Long? = null,
    speedAccuracy: Float? = null,
    verticalAccuracy: Float? = null,
    extras: Bundle? = null
) = Location(this.provider).apply {
    this.time = time ?: this@copyWith.time
    this.latitude = latitude ?: this@copyWith.latitude
    this.longitude = longitude ?: this@copyWith.longitude
    this.altitude = altitude ?: this@copyWith.altitude
    this.accuracy = accuracy ?: this@copyWith.accuracy
    // Bearing is set only when given or present on the source, so copying a fix without a bearing
    // keeps hasBearing() false.
    if (bearing != null || this@copyWith.hasBearing()) this.bearing = bearing ?: this@copyWith.bearing
    this.speed = speed ?: this@copyWith.speed
    this.extras = extras ?: this@copyWith.extras
    if (android.os.Build.VERSION.SDK_INT >= 17) {
        this.elapsedRealtimeNanos = elapsedRealtimeNanos ?: this@copyWith.elapsedRealtimeNanos
    }
    // These accuracy properties exist from API 26 on; on older devices the three matching
    // arguments are ignored.
    if (android.os.Build.VERSION.SDK_INT >= 26) {
        this.bearingAccuracyDegrees =
            bearingAccuracy ?: this@copyWith.bearingAccuracyDegrees
        this.speedAccuracyMetersPerSecond =
            speedAccuracy ?: this@copyWith.speedAccuracyMetersPerSecond
        this.verticalAccuracyMeters = verticalAccuracy ?: this@copyWith.verticalAccuracyMeters
    }
}

fun Location.toTrackLocation(verticalAccuracy: Double = 0.0) : CCTrackLocation {
    val otherCopy = this
    return CCTrackLocation().apply {
        latitude = otherCopy.latitude
        longitude = otherCopy.longitude
        timestamp = otherCopy.time.toSeconds()
        altitude = otherCopy.altitude
        // -1.0 marks a missing bearing, since real bearings lie between 0 and 360 degrees.
        heading = if (otherCopy.hasBearing()) otherCopy.bearing.toDouble() else -1.0
        horizontalAccuracy = otherCopy.accuracy.toDouble()
        // Vertical accuracy comes from the argument, 0.0 by default, not from the fix.
        this.verticalAccuracy = verticalAccuracy
        velocity = otherCopy.speed.toDouble()
    }
}
