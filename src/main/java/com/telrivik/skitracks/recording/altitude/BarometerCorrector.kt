/*
 * Corrects GPS altitudes with barometer readings and passes every location on to the listener.
 * Readings arrive in time order through addBarometerReading. Each location from addLocation is
 * either dispatched at once, corrected from the reading at or around its time, or parked in
 * pendingLocations until a later reading lets flushPending retry it. The first corrected fix
 * records its GPS altitude as a base and the barometer altitude as a reference; later fixes get
 * the barometer's change since then, added to that base. A gap in readings longer than 20 seconds
 * flushes the parked fixes uncorrected and clears all calibration.
 */
package com.telrivik.skitracks.recording.altitude

import android.location.Location
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.recording.location.LocationSource
import com.telrivik.skitracks.recording.sensors.BarometerValue
import com.telrivik.skitracks.utils.common.copyWith
import com.telrivik.skitracks.utils.common.toTrackLocation

class BarometerCorrector(
        private val listener: LocationSource.LocationSourceListener,
        private val systemTimeProvider: TimeProvider
) {

    interface TimeProvider {
        fun getTimeMillis(): Long
    }

    private var barometerReadings: MutableList<BarometerValue> = mutableListOf()
    private var pendingLocations = mutableSetOf<Location>()

    private var referenceAltitude: Double? = null
    private var baseAltitude: Double? = null

    fun addLocation(location: Location) {

        //
        // Reset the barometer readings if nothing has been received for the last 20 seconds and reset calibration.
        //
        if (isBarometerStale(location.time, 20000)) {
            // Parked fixes go out before the new one so that order is kept. They carry a vertical
            // accuracy of 0.0, while the new fix uses the default conversion.
            dispatchAll(pendingLocations.toList())
            dispatch(location.toTrackLocation())
            reset()
        } else {

            var locationProcessed = false
            //
            // Dispatch the location immediately if the barometric altimeter isn't available.
            //
            if (barometerReadings.isEmpty()) {
                // With no readings yet, no correction is possible.
                dispatch(location.toTrackLocation())
                locationProcessed = true
            }

            if (!locationProcessed) {
                correctAltitude(location)
            }
        }
    }

    private fun correctAltitude(location: Location) {
        // Reading times are in seconds and location times in milliseconds, hence the scaling.
        // findLast and find rely on readings being kept in ascending time order.
        val existingPreviousReading = barometerReadings.findLast { it.time * 1000 <= location.time }
        val existingNextReading = barometerReadings.find { it.time * 1000 > location.time }
        when {
            existingPreviousReading == null -> {
                dispatch(location.toTrackLocation())// no altitude correction that can be applied to this location
            }
            (existingPreviousReading.time * 1000).toLong() == location.time -> {
                val correctedLocation = location.copyWith(altitude = applyOffset(
                        baseReferenceAltitude = existingPreviousReading.altitude.toDouble(),
                        altitudeToOffset = location.altitude))
                dispatch(correctedLocation.toTrackLocation(verticalAccuracy = 0.25))
                // Drops readings older than the matched one and keeps it as the lower bound for
                // later fixes.
                barometerReadings = readingsFrom(existingPreviousReading)
            }
            existingNextReading != null -> {
                // interpolate between the two readings surrounding the location.
                val baseReferenceAltitude = interpolate(location.time.toDouble() / 1000, existingNextReading, existingPreviousReading)
                val correctedLocation = location.copyWith(altitude = applyOffset(
                        baseReferenceAltitude = baseReferenceAltitude,
                        altitudeToOffset = location.altitude))
                dispatch(correctedLocation.toTrackLocation(verticalAccuracy = 0.25))
                barometerReadings = readingsFrom(existingPreviousReading)
                // don't clear the existingReading, so it can be used again for subsequent locations.
            }
            else -> pendingLocations.add(location) // wait until the next barometer reading arrives before processing this location.
        }
    }

    fun addBarometerReading(altimeterReading: BarometerValue) {
        val timeOfReading = altimeterReading.time * 1000
        // Accepts a reading only if its time is less than 20 seconds ahead of the system clock;
        // older readings are always accepted. Each accepted reading retries every parked fix.
        if (timeOfReading - systemTimeProvider.getTimeMillis() < 20000) {
            barometerReadings.add(altimeterReading)
            flushPending()
        }
    }

    private fun flushPending() {
        if (pendingLocations.isEmpty()) return
        // A copy is taken because correctAltitude can re-add a fix to pendingLocations, and
        // changing the set while iterating it would throw. mutableSetOf keeps insertion order, so
        // retries run oldest first.
        val copy: MutableSet<Location> = mutableSetOf()
        copy.addAll(pendingLocations)
        pendingLocations.clear()
        copy.forEach { correctAltitude(it) }
    }

    /**
     * With no readings this is never stale, so fixes flow out uncorrected through the
     * empty-readings branch.
     */
    private fun isBarometerStale(time: Long, thresholdMillis: Int): Boolean {
        barometerReadings.lastOrNull()?.let {
            return (time - (it.time * 1000).toLong() > thresholdMillis)
        }
        return false
    }

    private fun reset() {
        baseAltitude = null
        referenceAltitude = null
        pendingLocations.clear()
        barometerReadings.clear()
    }

    /**
     * This is linear in time, and swapping the endpoints gives the same result. For example, with
     * the next reading at 12 s and 104 m, the previous one at 10 s and 100 m, and a time of 11 s,
     * the result is 104 + (−1)(−4)/(−2) = 102.
     */
    private fun interpolate(time: Double, startPoint: BarometerValue, endPoint: BarometerValue): Double {
        val startAltitude = startPoint.altitude
        val offset = time - startPoint.time
        val region = endPoint.altitude - startPoint.altitude
        val total = endPoint.time - startPoint.time
        return startAltitude + offset * region / total
    }

    /**
     * Example: the first call stores GPS 1500 as the base and barometer 1200 as the reference. A
     * later barometer value of 1210 then yields 1210 + (1500 − 1200) = 1510.
     */
    private fun applyOffset(baseReferenceAltitude: Double, altitudeToOffset: Double): Double {
        val offset = getBaseAltitude(altitudeToOffset) - getReferenceAltitude(baseReferenceAltitude)
        return baseReferenceAltitude + offset
    }

    private fun getReferenceAltitude(altitude: Double): Double {
        if (referenceAltitude == null) {
            referenceAltitude = altitude
        }
        return referenceAltitude!!
    }

    private fun getBaseAltitude(altitude: Double): Double {
        if (baseAltitude == null) {
            baseAltitude = altitude
        }
        return baseAltitude!!
    }

    private fun dispatch(location: CCTrackLocation) {
        listener.onLocation(location)
    }

    private fun dispatchAll(locations: List<Location>) {
        locations.forEach {
            dispatch(it.toTrackLocation(verticalAccuracy = 0.0))
        }
    }

    /**
     * The kept readings are copied into a new list, so later add calls go into that list alone.
     */
    private fun readingsFrom(reading: BarometerValue) =
            barometerReadings.subList(barometerReadings.indexOf(reading), barometerReadings.size).toMutableList()
}
