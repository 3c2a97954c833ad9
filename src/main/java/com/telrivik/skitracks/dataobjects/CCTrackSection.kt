/*
 * Holds one recorded section of a winter track: descriptive fields, a list of Android Location
 * fixes and a nested Metrics record of running totals. Both fromLocations and addSection feed
 * fixes one at a time through addLocation. It updates distance, vertical gain and loss, altitude
 * extremes, moving time, average and top speed, duration and maximum slope, then appends the fix.
 * Straightness, straight distance, bearing and slope angle are worked out when read, from the fix
 * list or the metrics. Both classes are Parcelable, and each CREATOR reads fields back in the
 * exact order its writeToParcel wrote them.
 */
package com.telrivik.skitracks.dataobjects

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import app.util.toSeconds
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max

/**
 * Fields are public and mutable and are also reached through explicit getters and setters. As a
 * data class, equals and copy cover every constructor property, and copy shares the same Metrics
 * object and location list rather than duplicating them.
 */
data class CCTrackSection(
    @JvmField var name: String? = null,
    @JvmField var startTime: Double = 0.0,
    @JvmField var finishTime: Double = 0.0,
    @JvmField var segmentId: Int = 0,
    @JvmField var legacyType: SegmentKind = SegmentKind.UNKNOWN,
    @JvmField var category: String? = null,
    @JvmField var comment: String? = null,
    @JvmField var type: WinterActivityType = WinterActivityType.WINTER_UNKNOWN,
    @JvmField var url: String? = null,
    @JvmField var uuid: String? = null,
    @JvmField var metrics: Metrics = Metrics(),
    @JvmField var locations: MutableList<Location> = mutableListOf()
) : IntHolder(), Parcelable {

    /**
     * Totals for one section, filled in step by step by addLocation. Altitudes stay null until a
     * first fix is seen. Distances are the metres returned by Location.distanceTo, and
     * maxSlopeAngle is in degrees. Time counts only non-traverse steps, while duration spans the
     * whole section.
     */
    data class Metrics(
        @JvmField var time: Double = 0.0,
        @JvmField var speed: Double = 0.0,
        @JvmField var distance: Double = 0.0,
        @JvmField var vertical: Double = 0.0,
        @JvmField var maxSpeed: Double = 0.0,
        @JvmField var maxSlopeAngle: Double = 0.0,
        @JvmField var minAltitude: Double? = null,
        @JvmField var maxAltitude: Double? = null,
        @JvmField var startAltitude: Double? = null,
        @JvmField var finishAltitude: Double? = null,
        @JvmField var duration: Double = 0.0,
        @JvmField var verticalLoss: Double = 0.0,
        @JvmField var verticalGain: Double = 0.0
    ) : Parcelable {

        fun getDistance(): Double {
            return distance
        }

        fun getDuration(): Double {
            return duration
        }

        fun getSpeed(): Double {
            return speed
        }

        fun getStartAltitude(): Double? {
            return startAltitude
        }

        fun getTime(): Double {
            return time
        }

        fun getVertical(): Double {
            return vertical
        }

        fun getVerticalLoss(): Double {
            return verticalLoss
        }

        fun getVerticalGain(): Double {
            return verticalGain
        }

        fun getFinishAltitude(): Double? {
            return finishAltitude
        }

        fun getMaxAltitude(): Double? {
            return maxAltitude
        }

        fun getMaxSlopeAngle(): Double {
            return maxSlopeAngle
        }

        fun getMaxSpeed(): Double {
            return maxSpeed
        }

        fun getMinAltitude(): Double? {
            return minAltitude
        }

        fun setDistance(value: Double) {
            distance = value
        }

        fun setDuration(value: Double) {
            duration = value
        }

        fun setSpeed(value: Double) {
            speed = value
        }

        fun setStartAltitude(value: Double?) {
            startAltitude = value
        }

        fun setTime(value: Double) {
            time = value
        }

        fun setVertical(value: Double) {
            vertical = value
        }

        fun setVerticalGain(value: Double) {
            verticalGain = value
        }

        fun setVerticalLoss(value: Double) {
            verticalLoss = value
        }

        fun setFinishAltitude(value: Double?) {
            finishAltitude = value
        }

        fun setMaxAltitude(value: Double?) {
            maxAltitude = value
        }

        fun setMaxSlopeAngle(value: Double) {
            maxSlopeAngle = value
        }

        fun setMaxSpeed(value: Double) {
            maxSpeed = value
        }

        fun setMinAltitude(value: Double?) {
            minAltitude = value
        }

        // Names the section callers read: the detectors, the section screen and TrackRecorder
        val verticalChange: Double get() = vertical
        val durationHours: Double get() = duration
        val endAltitude: Double? get() = finishAltitude
        val averageSpeed: Double get() = speed
        val maxSlope: Double get() = maxSlopeAngle
        val trackMetricsItems: Double get() = vertical
        val totalDistance: Double get() = distance
        val descents: Double get() = maxSpeed
        val laps: Double get() = time
        // Sections stored without metrics (rows from before version 11) need reprocessing
        val isStraightDistance: Boolean get() = isEmpty()

        /**
         * Net slope of the whole section, from the signed vertical sum and the travelled distance,
         * taken as an absolute angle. With vertical -100 and distance 1000, atan2 gives about
         * 0.0997 rad. A distance of 1 or less yields 0.
         */
        val slopeAngleRadians: Double
            get() {
                return if (distance > 1) {
                    abs(atan2(vertical, distance))
                } else {
                    0.0
                }
            }

        /**
         * Converts slopeAngleRadians to degrees, so the example above becomes about 5.71.
         */
        fun getSlopeAngle(): Double {
            return slopeAngleRadians * 180 / PI
        }

        /**
         * True only while every field still holds its constructor default. Any section that has
         * received even one fix fails this check, because the first addLocation call sets all four
         * altitudes.
         */
        fun isEmpty(): Boolean {
            return time == 0.0 &&
                    speed == 0.0 &&
                    distance == 0.0 &&
                    vertical == 0.0 &&
                    maxSpeed == 0.0 &&
                    maxSlopeAngle == 0.0 &&
                    minAltitude == null &&
                    maxAltitude == null &&
                    startAltitude == null &&
                    finishAltitude == null &&
                    duration == 0.0 &&
                    verticalLoss == 0.0 &&
                    verticalGain == 0.0
        }

        /**
         * The write order here is the wire format. Each nullable altitude is written as an int
         * flag, 1 for present and 0 for absent, followed by its double only when present.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeDouble(time)
                writeDouble(speed)
                writeDouble(distance)
                writeDouble(vertical)
                writeDouble(maxSpeed)
                writeDouble(maxSlopeAngle)
                if (minAltitude != null) {
                    writeInt(1)
                    writeDouble(minAltitude!!)
                } else {
                    writeInt(0)
                }
                if (maxAltitude != null) {
                    writeInt(1)
                    writeDouble(maxAltitude!!)
                } else {
                    writeInt(0)
                }
                if (startAltitude != null) {
                    writeInt(1)
                    writeDouble(startAltitude!!)
                } else {
                    writeInt(0)
                }
                if (finishAltitude != null) {
                    writeInt(1)
                    writeDouble(finishAltitude!!)
                } else {
                    writeInt(0)
                }
                writeDouble(duration)
                writeDouble(verticalLoss)
                writeDouble(verticalGain)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Metrics> {
                // Positional arguments are read in the order writeToParcel wrote them. Each flag
                // read decides whether a double follows, so any change to one side must be matched
                // on the other or every later field shifts.
                override fun createFromParcel(parcel: Parcel): Metrics {
                    return Metrics(
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble()
                    )
                }

                override fun newArray(size: Int): Array<Metrics?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * the name of the section.
     */
    fun getName(): String? {
        return name
    }

    fun setName(n: String?) {
        name = n
    }

    /**
     * Start time, derived from the timestamp of the first location.
     */
    fun getStartTime(): Double {
        return startTime
    }

    fun setStartTime(s: Double) {
        startTime = s
    }

    /**
     * Finish time: the start time plus the duration in the metrics.
     */
    fun getFinishTime(): Double {
        return finishTime
    }

    fun setFinishTime(end: Double) {
        finishTime = end
    }

    fun getSegmentId(): Int {
        return segmentId
    }

    /**
     * Set the local value for the section segment ID.
     */
    fun setSegmentId(s: Int) {
        segmentId = s
    }

    fun getLegacyType(): SegmentKind {
        return legacyType
    }

    fun setLegacyType(t: SegmentKind) {
        legacyType = t
    }

    fun getCategory(): String? {
        return category
    }

    fun setCategory(c: String?) {
        category = c
    }

    fun getComment(): String? {
        return comment
    }

    fun setComment(c: String?) {
        comment = c
    }

    fun getType(): WinterActivityType {
        return type
    }

    fun setType(t: WinterActivityType) {
        type = t
    }

    fun getUrl(): String? {
        return url
    }

    fun setUrl(u: String?) {
        url = u
    }

    fun getUuid(): String? {
        return uuid
    }

    fun setUuid(u: String?) {
        uuid = u
    }

    fun getMetrics(): Metrics {
        return metrics
    }

    fun setMetrics(m: Metrics) {
        metrics = m
    }

    fun getLocations(): List<Location> {
        return locations
    }

    /**
     * Appends a location and updates the running metrics. Slow movement counts as
     * traverse and is left out of the average speed and moving time.
     */
    fun addLocation(location: Location) {
        var traverseMode = false
        val hasAddedItems = locations.isNotEmpty()
        if (hasAddedItems) {
            val lastLocation = locations.last()
            val newDistance = location.distanceTo(lastLocation)
            val newTime = (location.time - lastLocation.time).toSeconds()
            // A step counts as traverse when the fix reports a speed under 0.5, or when distance
            // over elapsed time is under 0.5. The 0.0001 s floor skips the division for fixes with
            // the same timestamp. For example, 3 m in 10 s is 0.3 and counts as traverse even if
            // the fix reports 2.
            if (location.speed < 0.5 || (newTime > 0.0001 && newDistance / newTime < 0.5)) {
                traverseMode = true
            }
            // Distance and net vertical add up for every step, traverse or not.
            metrics.setDistance(metrics.getDistance().plus(newDistance))
            val newVertical = location.altitude - lastLocation.altitude
            // Gain and loss are both kept as positive totals: a 4 m drop adds 4 to verticalLoss. A
            // flat step falls into the else branch and subtracts zero.
            if (newVertical > 0) {
                metrics.setVerticalGain(metrics.getVerticalGain().plus(newVertical))
            } else {
                metrics.setVerticalLoss(metrics.getVerticalLoss().minus(newVertical))
            }
            metrics.setVertical(metrics.getVertical().plus(newVertical))
            // The first fix already sets the extremes, so these null checks only come into play
            // when the metrics were replaced through setMetrics or carry null altitudes.
            if (metrics.getMinAltitude() == null || location.altitude < metrics.getMinAltitude()!!) {
                metrics.setMinAltitude(location.altitude)
            }
            if (metrics.getMaxAltitude() == null || location.altitude > metrics.getMaxAltitude()!!) {
                metrics.setMaxAltitude(location.altitude)
            }
            metrics.setFinishAltitude(location.altitude)
            // Moving time and average speed change only for non-traverse steps, so time can end up
            // smaller than duration.
            if (!traverseMode) {
                // Time-weighted running mean. With speed 10 over 20 s, adding a 5 s step at 4
                // gives (10*20 + 5*4) / 25 = 8.8. If metrics time and newTime are both 0, the
                // speed is left as it is.
                if (metrics.getTime() + newTime > 0) {
                    metrics.setSpeed(
                        (metrics.getSpeed().times(metrics.getTime()) + newTime.times(location.speed)) /
                                (metrics.getTime() + newTime)
                    )
                }
                metrics.setTime(metrics.getTime().plus(newTime))
            }
        } else {
            // The first fix sets all four altitudes and the start time. Distance, vertical and
            // speed stay at zero because there is no earlier fix to measure from.
            metrics.setStartAltitude(location.altitude)
            metrics.setFinishAltitude(location.altitude)
            metrics.setMinAltitude(location.altitude)
            metrics.setMaxAltitude(location.altitude)
            startTime = location.time.toSeconds()
        }
        // Duration is measured from startTime whatever the traverse state. As a result, finishTime
        // always equals the newest fix's time converted with toSeconds.
        metrics.setDuration(location.time.toSeconds() - startTime)
        finishTime = startTime + metrics.getDuration()
        // Slope is sampled before the new fix is appended, so each call measures the window ending
        // at the previous fix. The stored maximum is the absolute angle in degrees.
        metrics.setMaxSlopeAngle(
            max(
                metrics.getMaxSlopeAngle(),
                abs(slopeOverDistance(50.0))
            )
        )
        // maxSpeed uses the fix's reported speed, traverse steps included.
        metrics.setMaxSpeed(max(metrics.getMaxSpeed(), location.speed.toDouble()))
        locations.add(location)
    }

    /**
     * Replays the other section's fixes through addLocation. The gap from this section's last fix
     * to the other's first is treated as an ordinary step in distance and vertical, and in time
     * and speed unless it is traverse. The other section's own metrics are never read.
     */
    fun addSection(section: CCTrackSection) {
        for (location in section.locations) {
            addLocation(location)
        }
    }

    /**
     * Slope angle in degrees between the last location and the first earlier location
     * that lies at least [distance] back along the track; 0 if the track is shorter.
     */
    private fun slopeOverDistance(distance: Double): Double {
        if (locations.size < 2) return 0.0
        var lastLoc = locations.last()
        var i = locations.size - 2
        var totalDistance = 0.0
        // Walks backwards from the second-to-last fix, summing segment lengths until they reach
        // the requested distance. The angle uses that summed path length, not a straight chord. If
        // the earlier fix is 10 m higher after 50 m of path, atan2(10, 50) gives about 11.3, which
        // is positive for a descent toward the last fix.
        while (i >= 0) {
            totalDistance += locations[i + 1].distanceTo(locations[i])
            if (totalDistance >= distance) {
                val altDif = locations[i].altitude - lastLoc.altitude
                return atan2(altDif, totalDistance) * 180 / PI
            }

            i--
        }

        return 0.0
    }

    /**
     * Straight-line distance as a percentage of the travelled distance, or -1 when unknown.
     */
    val straightnessPercent: Double
        get() {
            // For example, ends 800 m apart after 1000 m travelled gives 80. The result is -1 when
            // the travelled distance is 1 or less, or when there are fewer than two fixes.
            val distance = metrics.getDistance()
            if (distance > 1 && locations.size >= 2) {
                return straightDistance * 100 / distance
            }
            return -1.0
        }

    val straightDistance: Double
        get() {
            // Chord in metres between the first and last fixes, or 0 with fewer than two fixes.
            return if (locations.size >= 2)
                locations.last().distanceTo(locations.first()).toDouble()
            else
                0.0
        }

    val bearing: Double
        get() {
            // Location.bearingTo returns degrees east of true north, from -180 to 180, measured
            // from the first fix toward the last.
            return if (locations.size >= 2)
                locations.first().bearingTo(locations.last()).toDouble()
            else -1.0
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Enums are written as their names, and the metrics are written inline through
     * Metrics.writeToParcel rather than as a nested parcelable. The location count comes before
     * the fixes so that CREATOR knows how many to read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(name)
            writeDouble(startTime)
            writeDouble(finishTime)
            writeInt(segmentId)
            writeString(legacyType.name)
            writeString(category)
            writeString(comment)
            writeString(type.name)
            writeString(url)
            writeString(uuid)
            metrics.writeToParcel(parcel, 0)
            writeInt(locations.size)
            locations.forEach { writeParcelable(it, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CCTrackSection> {
            override fun createFromParcel(parcel: Parcel): CCTrackSection {
                // Enum names are restored with valueOf, which throws IllegalArgumentException for
                // a name the enum lacks. The non-null assertions hold for parcels produced by
                // writeToParcel, which always writes a name.
                return CCTrackSection(
                    name = parcel.readString(),
                    startTime = parcel.readDouble(),
                    finishTime = parcel.readDouble(),
                    segmentId = parcel.readInt(),
                    legacyType = SegmentKind.valueOf(parcel.readString()!!),
                    category = parcel.readString(),
                    comment = parcel.readString(),
                    type = WinterActivityType.valueOf(parcel.readString()!!),
                    url = parcel.readString(),
                    uuid = parcel.readString(),
                    metrics = Metrics.CREATOR.createFromParcel(parcel),
                    locations = mutableListOf<Location>().apply {
                        // Reads exactly as many fixes as the count written before them, using this
                        // class's class loader.
                        repeat(parcel.readInt()) {
                            add(parcel.readParcelable<Location>(CCTrackSection::class.java.classLoader) as Location)
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<CCTrackSection?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds a section by passing the fixes through addLocation in list order, so the list
         * needs to be chronological for duration, time and speed to mean anything. An empty list
         * yields a section whose metrics are empty.
         */
        fun fromLocations(locations: List<Location>): CCTrackSection {
            val section = CCTrackSection()
            locations.forEach { section.addLocation(it) }
            return section
        }
    }
}
