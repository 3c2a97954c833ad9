package com.telrivik.skitracks.utils.common

import android.location.Location
import app.util.toSeconds
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.extensions.distanceBetween
import com.telrivik.skitracks.utils.GeoUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

// Keeps the locations inside the time range (a bound of zero or less is ignored) that pass the
// plausibility check. If none pass and there are at least 100 locations, the track is rebuilt
// from points that are far enough apart in distance and time.
fun Iterable<CCTrackLocation>.filterLocations(
    minTimestamp: Double,
    maxTimestamp: Double
): List<CCTrackLocation> {
    // Accepted fixes keep input order, and each one is judged only against the last fix accepted,
    // not against the fix just before it in the input.
    val filtered = mutableListOf<CCTrackLocation>()
    var previousAccepted: CCTrackLocation? = null

    forEach { location ->
        val inTimeRange = (minTimestamp <= 0.0 || location.timestamp >= minTimestamp) &&
            (maxTimestamp <= 0.0 || location.timestamp <= maxTimestamp)
        if (!inTimeRange) return@forEach

        if (location.isAcceptableStep(previousAccepted)) {
            filtered.add(location)
            previousAccepted = location
        }
    }

    // The fallback runs only when nothing passed. The check is count() >= 100, so a short track
    // with no plausible fix comes back empty.
    if (filtered.isEmpty() && count() >= 100) {
        // Distance and time are measured from the last point kept. Starting at the first element
        // means it is never emitted itself, because its distance to itself is 0.
        var last = first()
        for (loc in this) {
            // As in the first pass, a bound of zero or less is treated as "no bound" here.
            // With maxTimestamp = 0, no upper bound applies.
            if ((minTimestamp > 0.0 && loc.timestamp < minTimestamp) || (maxTimestamp > 0.0 && loc.timestamp > maxTimestamp)) continue
            val distance = loc.distanceBetween(last)
            val timeDelta = loc.timestamp - last.timestamp
            // Points under 5 m or 0.1 s from the last kept point are dropped, which keeps the
            // velocity division below away from a zero or tiny time step.
            if (distance >= 5.0 && timeDelta > 0.1) {
                val bearing = GeoUtils.bearingDegrees(last, loc)
                filtered.add(CCTrackLocation().apply {
                    latitude = loc.latitude
                    longitude = loc.longitude
                    // The altitude is the mean of the two endpoints. For example, 1200 m and 1180
                    // m give 1190 m.
                    altitude = (last.altitude + loc.altitude) / 2.0
                    this.heading = bearing
                    // This is the average speed over the step. For example, 12 m over 2 s gives 6
                    // m/s.
                    velocity = distance / timeDelta
                    timestamp = loc.timestamp
                })
                last = loc
            }
        }
    }

    return filtered
}

fun CCTrackLocation.isAcceptableStep(
    previous: CCTrackLocation?
): Boolean = toLocation().isPlausibleMove(previous?.toLocation())

// Rejects fixes with poor accuracy or a negative speed, and moves that are too short or
// imply an implausible change of speed since the previous fix.
fun Location.isPlausibleMove(previous: Location?): Boolean {
    // A fix with an accuracy of 40 or more is rejected before it is compared with the previous
    // fix.
    if (accuracy >= 40) return false
    if (previous != null) {
        val dt = time.toSeconds() - previous.time.toSeconds()
        // Equal or decreasing times are rejected, so the divisions by dt below never divide by
        // zero or a negative value.
        if (dt <= 0) return false

        // A negative speed is counted as 0 in the speed comparison.
        val previousSpeed = max(previous.speed.toDouble(), 0.0)
        val currentSpeed = max(speed.toDouble(), 0.0)
        val speedDelta = abs((currentSpeed - previousSpeed) / dt)
        // The limit is 50 × 0.0981 = 4.905 per second of change in speed. For example, going from
        // 0 to 10 m/s in 1 s is rejected.
        if (speedDelta > 50 * 0.0981) return false

        val horizontalDistance = distanceTo(previous)
        // The length of the move in 3D is the horizontal distance combined with the altitude
        // change. For example, 3 m across and 4 m up gives 5 m.
        val distance =
            (horizontalDistance * horizontalDistance).toDouble() +
            (altitude - previous.altitude).pow(2.0)
        val inferredSpeed = sqrt(distance) / dt
        // Moves shorter than 2.5 m in 3D are rejected.
        if (sqrt(distance) < 2.5) return false

        // The speed implied by the move is compared with the speed the previous fix reported,
        // using the same 4.905 limit.
        val inferredAcceleration = abs((inferredSpeed - previousSpeed) / dt)
        if (inferredAcceleration > 50 * 0.0981) return false
    }
    // A negative speed is rejected here. This runs whether or not there is a previous fix.
    if (accuracy >= 40 || speed < 0) return false
    return true
}

// Callers name the filter as TrackFilter.filterLocations(list, min, max), from Kotlin and Java.
object TrackFilter {
    @JvmStatic
    fun filterLocations(locations: Iterable<CCTrackLocation>, minTimestamp: Double, maxTimestamp: Double) =
        locations.filterLocations(minTimestamp, maxTimestamp)
}
