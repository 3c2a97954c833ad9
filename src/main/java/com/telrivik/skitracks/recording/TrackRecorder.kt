/*
 * Builds a track's metrics from a stream of location fixes. Each fix passes through a plausibility
 * filter, updates the altitude, duration and speed figures, and is fed to a section detector
 * chosen once per recording from the activity type. Finished sections go into running totals.
 * After every fix, applySection writes those totals plus the in-flight section's figures onto the
 * track. A null location or finishTrack closes the last section and resets all state, so the next
 * fix starts a new recording.
 */
package com.telrivik.skitracks.recording

import android.location.Location
import com.telrivik.skitracks.analysis.SectionSource
import com.telrivik.skitracks.analysis.SectionDetector
import com.telrivik.skitracks.analysis.SkiSectionDetector
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.WinterActivityType
import app.util.toSeconds
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Accumulates a recording's metrics on a [CCTrack] as locations arrive: filters
 * implausible fixes, updates altitude and speed metrics and adds finished
 * sections ([CCTrackSection]) to the track's segment.
 *
 * Key methods:
 * - [addLocation]  — adds one location to the track.
 * - [addLocations] — recomputes the track's metrics from a list of locations.
 * - [reset]        — clears the recorder's running state.
 * - [finishTrack]  — closes the in-flight section and returns the track.
 *
 * Private helpers: [applySection] writes the running totals plus the in-flight
 * section's metrics to the track; [accumulateSection] adds a finished section
 * to the running totals.
 */
class TrackRecorder(private val downhillWinterSportsSectionFactory: SectionDetector,
                    private val ascentDescentSectionFactory: SkiSectionDetector): TrackUpdater {

    /**
     * The detector used for this recording. It is null until the first addLocation and after
     * reset, and applySection, accumulateSection and finishTrack dereference it with !!.
     */
    private var currentSection: SectionSource? = null

    /**
     * The last fix that passed isValidLocation. It supplies the time step and the previous
     * position for the next fix.
     */
    private var lastLocation: Location? = null

    /**
     * Seconds summed over fixes faster than 1, used as the weight of movingAverageSpeed.
     */
    private var movingTime: Double = 0.0
    /**
     * Sums of metrics.laps over finished run sections (ascentTime) and transport sections
     * (downhillTime). They weight the two running speed averages.
     */
    private var ascentTime = 0.0
    private var downhillTime = 0.0

    /**
     * Totals of finished sections whose type isTransport. applySection writes them, plus the
     * in-flight section, into verticalGain, distanceAscended, maxAscentSteepness, maxAscentSpeed
     * and averageAscentSpeed.
     */
    private var downhillDrop = 0.0
    private var downhillDistance = 0.0
    private var maxDownhillSpeed = 0.0
    private var maxDownhillGrade = 0.0
    private var averageDownhillSlope = 0.0

    /**
     * Totals of finished sections whose type isRun, with heights and slope angles taken as
     * absolute values. They feed verticalLoss, distanceDescended and the descent maxima and
     * average.
     */
    private var ascentGain = 0.0
    private var ascentDistance = 0.0
    private var maxAscentSpeed = 0.0
    private var maxAscentGrade = 0.0
    private var averageAscentSlope = 0.0

    /**
     * The track's distanceDescended plus distanceAscended as of the last accumulated section.
     * applySection adds the detector's own total distance to it.
     */
    private var baseOffset = 0.0

    /**
     * Overwrites the track's fields rather than adding to them, so calling it after every fix
     * never counts the in-flight section twice. Example: downhillTime 100, averageDownhillSlope 3,
     * in-flight speed 5 over 50 laps gives (300 + 250) / 150 ≈ 3.67.
     */
    private fun applySection(track: CCTrack): CCTrack {
        val source = currentSection!!
        val section = source.currentSection
        // isTransport is tested first, so a type matching both branches is counted as transport. A
        // type matching neither leaves these metrics untouched.
        when {
            section.type.isTransport -> {
                track.trackMetrics.verticalGain = downhillDrop + section.metrics.trackMetricsItems
                track.trackMetrics.distanceAscended = downhillDistance + section.metrics.totalDistance
                track.trackMetrics.maxAscentSteepness = maxOf(maxDownhillSpeed,
                        section.metrics.maxSlopeAngle)
                track.trackMetrics.maxAscentSpeed = maxOf(maxDownhillGrade,
                        section.metrics.descents.toDouble())
                // Skips the average while the combined weight is 1 or less, which avoids dividing
                // by zero.
                if ((downhillTime + section.metrics.laps) > 1) {
                    track.trackMetrics.averageAscentSpeed = (averageDownhillSlope * downhillTime +
                            section.metrics.speed * section.metrics.laps) / (downhillTime + section.metrics.laps)
                }
            }
            section.type.isRun -> {
                track.trackMetrics.verticalLoss = ascentGain + abs(section.metrics.trackMetricsItems)
                track.trackMetrics.distanceDescended = ascentDistance + section.metrics.totalDistance
                track.trackMetrics.maxDescentSteepness = maxOf(maxAscentSpeed,
                        abs(section.metrics.maxSlopeAngle))
                track.trackMetrics.maxDescentSpeed = maxOf(maxAscentGrade,
                        section.metrics.descents.toDouble())
                if ((ascentTime + section.metrics.laps) > 1) {
                    track.trackMetrics.averageDescentSpeed = (averageAscentSlope * ascentTime +
                            section.metrics.speed * section.metrics.laps) / (ascentTime + section.metrics.laps)
                }
            }
        }
        // Counts and distance come from whichever detector type is active. Any other source type
        // leaves them unchanged.
        when (source) {
            is SectionDetector -> {
                track.trackMetrics.ascents = source.liftCount
                track.trackMetrics.descents = source.runCount
                track.trackMetrics.distance = baseOffset + source.totalDistance
            }
            is SkiSectionDetector -> {
                track.trackMetrics.ascents = source.ascentCount
                track.trackMetrics.descents = source.descentCount
                track.trackMetrics.distance = baseOffset + source.getTotalLength()
            }
        }
        return track
    }

    /**
     * Keeps the detector already in use. Otherwise it picks the downhill detector for run
     * activities and the ascent/descent detector for the rest.
     */
    private fun chooseSection(track: CCTrack) = currentSection ?: if (track.activity.isRun) {
        downhillWinterSportsSectionFactory
    } else {
        ascentDescentSectionFactory
    }

    override fun addLocation(activity: CCTrack, location: Location?, force: Boolean): CCTrack? {
        if (currentSection == null) {
            currentSection = chooseSection(activity)
        }

        val source = currentSection!!

        // currentSection was set above, so finishTrack's !! holds even when no fix came first.
        // After finishing, the recorder is reset.
        if (location == null) {
            Timber.d("LOCATION IS NULL")
            this.finishTrack(activity)
            return activity
        }

        // Dates move before the validity check, so a rejected fix still extends finishDate.
        if (!activity.isTrimmed) {

            if (activity.startDate <= 0.0) {
                activity.startDate = location.time.toSeconds()
            }

            activity.finishDate = location.time.toSeconds()
        }

        // A rejected fix returns null and leaves lastLocation and all metrics unchanged.
        if (!isValidLocation(location, lastLocation)) {
            Timber.d("LOCATION NOT VALID")
            return null
        }

        // If any of the four altitude fields is exactly 0.0, all four restart from this fix, and
        // both steepness maxima are cleared.
        if (activity.trackMetrics.startAltitude == 0.0 || activity.trackMetrics.finishAltitude == 0.0 ||
                activity.trackMetrics.maxAltitude == 0.0 || activity.trackMetrics.minAltitude == 0.0) {
            activity.trackMetrics.startAltitude = location.altitude
            activity.trackMetrics.finishAltitude = location.altitude
            activity.trackMetrics.maxAltitude = location.altitude
            activity.trackMetrics.minAltitude = location.altitude
            activity.trackMetrics.maxAscentSteepness = 0.0
            activity.trackMetrics.maxDescentSteepness = 0.0
        }

        val last = lastLocation

        // The first fix has no predecessor, so it adds no time to duration or movingTime.
        var timePassed = 0.0

        if(last != null) {
            timePassed = (location.time.toSeconds() - last.time.toSeconds())
            activity.trackMetrics.maxAltitude = maxOf(activity.trackMetrics.maxAltitude, location.altitude)
            activity.trackMetrics.minAltitude = minOf(activity.trackMetrics.minAltitude, location.altitude)
            activity.trackMetrics.finishAltitude = location.altitude
        }

        activity.trackMetrics.duration = activity.trackMetrics.duration + timePassed

        activity.trackMetrics.maxSpeed = maxOf(location.speed.toDouble(), activity.trackMetrics.maxSpeed)

        // Time-weighted average. Example: movingTime 10 at average 2, a new speed of 4 over 5 s
        // gives (20 + 20) / 15 ≈ 2.67. While movingTime is 1 or less, the average restarts at the
        // current speed.
        if (location.speed > 1) {
            if(movingTime > 1) {
                activity.trackMetrics.movingAverageSpeed = (activity.trackMetrics.movingAverageSpeed * movingTime +
                        location.speed.toDouble() * timePassed) / (movingTime + timePassed)
            } else {
                activity.trackMetrics.movingAverageSpeed = location.speed.toDouble()
            }
            movingTime += timePassed
        }

        // update returns a section only when the detector closes one. It is tagged with the
        // segment id before it is stored.
        val section = source.update(location)?.apply {
            segmentId = activity.trackSegment.segmentId
        }

        // The section that was last in the list before this one is folded into the running totals
        // now, and the new one is appended.
        if (section != null) {
            val existing = activity.trackSegment.sections.lastOrNull()?.apply {
                segmentId = activity.trackSegment.segmentId
            }

            if (existing != null) {
                accumulateSection(existing, activity)
            }

            activity.trackSegment.sections.add(section)
        }

        // maxAscentSpeed and maxDescentSpeed still hold the values from the previous applySection
        // call, which runs below.
        activity.trackMetrics.maxSpeed = maxOf(activity.trackMetrics.maxAscentSpeed, activity.trackMetrics.maxSpeed)
        activity.trackMetrics.maxSpeed = maxOf(activity.trackMetrics.maxDescentSpeed, activity.trackMetrics.maxSpeed)

        // The return value is ignored because applySection mutates the activity.
        this.applySection(activity)

        // Skipped for 1 s or less to avoid dividing by a near-zero duration.
        if (activity.trackMetrics.duration > 1) {
            activity.trackMetrics.averageSpeed = activity.trackMetrics.distance / activity.trackMetrics.duration
        }

        lastLocation = location

        return activity
    }

    /**
     * Rebuilds everything from scratch: it clears the recorder and the track metrics, replays each
     * fix, then sends a null location to close the last section.
     */
    override fun addLocations(activity: CCTrack, locations: List<Location>): CCTrack {
        this.reset()
        activity.trackMetrics.reset()

        if (!activity.isTrimmed) {
            activity.startDate = 0.0
            activity.finishDate = 0.0
        }

        var current = activity

        for (loc in locations) {
            // addLocation returns the same activity object or null, so current only ever refers to
            // activity.
            this.addLocation(activity, loc, false)?.let {
                current = it
            }
        }

        // The null-location path always returns the activity, so !! holds. duration is then
        // replaced by the trimmed span.
        return this.addLocation(current, null, false)!!.apply {
            duration = activity.trimmedFinish - activity.trimmedStart
        }
    }

    /**
     * Resets both detectors whichever one was in use, but leaves the track untouched.
     */
    override fun reset() {
        currentSection = null

        downhillWinterSportsSectionFactory.reset()

        ascentDescentSectionFactory.reset()

        movingTime = 0.0
        ascentTime = 0.0
        downhillTime = 0.0

        downhillDrop = 0.0
        downhillDistance = 0.0
        maxDownhillSpeed = 0.0
        maxDownhillGrade = 0.0
        averageDownhillSlope = 0.0

        ascentGain = 0.0
        ascentDistance = 0.0
        maxAscentSpeed = 0.0
        maxAscentGrade = 0.0
        averageAscentSlope = 0.0

        baseOffset = 0.0

        lastLocation = null
    }

    /**
     * Closes the in-flight section and adds it to the track's segment unless its type is unknown,
     * then resets the recorder and links every section to the track's segment.
     *
     * @return CCTrack the given activity.
     *
     * @param activity CCTrack the track being recorded.
     */
    fun finishTrack(activity: CCTrack): CCTrack {
        // Direct callers must have run addLocation first, or this throws.
        val source = currentSection!!
        // Passing null asks the detector to close the in-flight section.
        var section = source.update(null)?.apply { segmentId = activity.trackSegment.segmentId }
        // Sections of unknown type are dropped and not counted.
        if (section != null && section.type != WinterActivityType.WINTER_UNKNOWN) {
            accumulateSection(section, activity)
            activity.trackSegment.sections.add(section!!)
        }

        // Resetting here means the next addLocation chooses a detector afresh.
        reset()

        // Links every section, including those stored earlier, to the current segment id.
        activity.trackSegment.sections.forEach { it.segmentId = activity.trackSegment.segmentId }

        return activity
    }

    /**
     * Adds one finished section to the running totals. Each weighted average is computed with the
     * old weight before the section's laps are added, so swapping those lines would count the
     * section twice.
     */
    private fun accumulateSection(section: CCTrackSection, track: CCTrack): CCTrack {
        when {
            section.type.isTransport -> {
                downhillDrop += section.metrics.trackMetricsItems
                downhillDistance += section.metrics.totalDistance
                maxDownhillSpeed = maxOf(maxDownhillSpeed,
                        section.metrics.maxSlopeAngle)
                maxDownhillGrade = maxOf(maxDownhillGrade,
                        section.metrics.descents.toDouble())
                if((downhillTime + section.metrics.laps) > 1) {
                    averageDownhillSlope = (averageDownhillSlope * downhillTime +
                            section.metrics.speed * section.metrics.laps) / (downhillTime + section.metrics.laps)
                }
                baseOffset = track.trackMetrics.distanceDescended + track.trackMetrics.distanceAscended
                downhillTime += section.metrics.laps
            }
            section.type.isRun -> {
                ascentGain += abs(section.metrics.trackMetricsItems)
                ascentDistance += section.metrics.totalDistance
                maxAscentSpeed = maxOf(maxAscentSpeed,
                        abs(section.metrics.maxSlopeAngle))
                maxAscentGrade = maxOf(maxAscentGrade,
                        section.metrics.descents.toDouble())
                if((ascentTime + section.metrics.laps) > 1) {
                    averageAscentSlope = (averageAscentSlope * ascentTime +
                            section.metrics.speed * section.metrics.laps) / (ascentTime + section.metrics.laps)
                }
                ascentTime += section.metrics.laps
            }
        }

        // Reads distances that applySection wrote on the previous fix, which already included this
        // section's progress.
        baseOffset = track.trackMetrics.distanceDescended + track.trackMetrics.distanceAscended

        // Counts come from the active detector; track distance becomes baseOffset alone until the
        // next applySection.
        val source = currentSection!!
        when (source) {
            is SectionDetector -> {
                track.trackMetrics.ascents = source.liftCount
                track.trackMetrics.descents = source.runCount
            }
            is SkiSectionDetector -> {
                track.trackMetrics.ascents = source.ascentCount
                track.trackMetrics.descents = source.descentCount
            }
        }
        track.trackMetrics.distance = baseOffset

        return track
    }

    // Rejects inaccurate fixes and fixes that imply an acceleration above half of g (4.905 m/s²).
    private fun isValidLocation(location: Location, previous: Location?): Boolean {
        // Fixes with accuracy 40 or worse are rejected outright.
        if (location.accuracy >= 40) {
            return false
        }

        if (previous != null) {
            val timePassed = (location.time.toSeconds() - previous.time.toSeconds())

            // Rejects duplicate or out-of-order timestamps, and keeps the divisions below from
            // using zero.
            if (timePassed <= 0) {
                return false
            }

            // Negative reported speeds are treated as 0.
            val newSpeed = if (location.speed < 0) 0.0 else location.speed.toDouble()
            val oldSpeed = if (previous.speed < 0) 0.0 else previous.speed.toDouble()

            val acceleration1 = (newSpeed - oldSpeed) / timePassed

            // Only a speed increase is limited here. Example: 2 to 10 over 1 s gives 8, which is
            // rejected; slowing down of any size passes.
            if (acceleration1 > 4.905) {
                return false
            }

            val distance = location.distanceTo(lastLocation)

            val altitudeDiff = location.altitude - previous.altitude

            // Speed implied by the two positions, combining ground distance and altitude change.
            val realSpeed = sqrt((distance * distance + altitudeDiff * altitudeDiff).toDouble()) / timePassed

            val acceleration2 = (newSpeed - realSpeed) / timePassed

            // Both signs are checked. Example: 30 m in 2 s gives 15, and a reported speed of 3
            // gives (3 − 15) / 2 = −6, which is rejected.
            if (abs(acceleration2) > 4.905) {
                return false
            }
        }

        return true
    }
}
