package com.telrivik.skitracks.recording.altitude

import android.location.Location
import com.telrivik.skitracks.utils.common.copyWith
import kotlin.math.abs
import kotlin.math.max

/**
 * Smooths altitude by blending each new reading with the previously filtered value,
 * giving the new reading less weight the larger the vertical acceleration is.
 */
class AltitudeSmoother(private val smoothingFactor: Float = 1f) {

    private var lastLocation: Location? = null
    private var filteredAltitude: Double? = null
    private var lastSlope = 0.0

    fun filter(location: Location): Location {

        lastLocation?.apply {

            val altitudeGain = location.altitude - altitude
            val timeGain = location.time - time

            if (timeGain == 0L) return location.copyWith(altitude = filteredAltitude!!)

            // Metres per second, since times are in milliseconds; a fix with the same time as
            // the last one keeps the filtered value.
            val newSlope = altitudeGain / timeGain * 1000

            val slopeGain = newSlope - lastSlope

            lastSlope = newSlope

            val accelerationFactor = slopeGain / timeGain * 1000

            // An acceleration of 1 m/s² or more with a factor of 1 gives the new reading no
            // weight, so the filtered value holds.
            val percentAltitude = max(0f, 1 - abs(accelerationFactor.toFloat() * smoothingFactor))

            filteredAltitude = (location.altitude * percentAltitude) + (filteredAltitude!! * (1 - percentAltitude))

        } ?: run {
            // The first fix seeds the filter and is returned unchanged.
            lastLocation = location
            filteredAltitude = location.altitude
            return location
        }

        lastLocation = location

        return location.copyWith(altitude = filteredAltitude!!)
    }

    fun reset() {
        filteredAltitude = null
        lastSlope = 0.0
        lastLocation = null
    }
}
