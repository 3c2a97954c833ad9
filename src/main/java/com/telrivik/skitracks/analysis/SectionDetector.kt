/*
 * Splits a stream of locations into lift and run sections. Each update either extends the current
 * section or starts a pending section for locations that do not fit it. The pending section is
 * merged back if the current type fits again, or becomes the new current section once
 * classifySection gives it another known type. Each new section is counted, named through
 * SectionNameProvider and returned from update. A null location ends the stream and forces a type
 * on a section that is still unknown. reset, which init calls, must run before currentSection is
 * read.
 */
package com.telrivik.skitracks.analysis

import android.location.Location
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.WinterActivityType
import com.telrivik.skitracks.dataobjects.WinterActivityType.WINTER_SKI_LIFT
import com.telrivik.skitracks.dataobjects.WinterActivityType.WINTER_SKI_RUN
import com.telrivik.skitracks.dataobjects.WinterActivityType.WINTER_UNKNOWN
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleController
import com.telrivik.skitracks.utils.GeoUtils
import kotlin.math.abs

class SectionDetector(
    private val minDistance: Double,
    private val minVerticalChange: Double,
    private val sectionNameProvider: SectionNameProvider,
    private val wearDispatcher: RecordingLifecycleController
) : SectionSource {
    /**
     * Replaced rather than changed in place when a pending section takes over, so callers holding
     * the old reference keep the finished section.
     */
    override lateinit var currentSection: CCTrackSection
        private set

    // Locations that may belong to a following section of another type
    private var pendingSection: CCTrackSection? = null

    private var lastLocation: Location? = null

    /**
     * Raised once for each section that gets a type, and set back to 0 by reset, as is runCount.
     */
    var liftCount = 0
        private set
    var runCount = 0
        private set

    /**
     * Covers only the current and pending sections; sections that were replaced are not included.
     */
    val totalDistance: Double
        get() {
            var total = currentSection.metrics.distance
            if (pendingSection != null) {
                total += pendingSection!!.metrics.distance
            }
            return total
        }
    /**
     * Initializes the lateinit currentSection, which totalDistance and update read.
     */
    init {
        reset()
    }

    override fun update(location: Location?): CCTrackSection? {
        // A null location first folds any pending locations into the current section. A section
        // that is still unclassified then gets its type from the sign of its vertical change, so
        // -40 gives a run and 15 a lift, and is counted, named and returned; otherwise null is
        // returned.
        if (location == null) {
            finishPendingSection()

            if (currentSection.type == WINTER_UNKNOWN) {
                currentSection.type = if (currentSection.metrics.verticalChange <= 0)
                        WINTER_SKI_RUN
                    else
                        WINTER_SKI_LIFT
                recordSectionType(currentSection.type)
                currentSection.name = sectionNameProvider.sectionName(currentSection.type, liftCount, runCount)
                return currentSection
            }

            return null
        }

        var newSection: CCTrackSection? = null

        // Until the first section has a type, every location goes into it, and it is returned as
        // new as soon as classifySection gives a type.
        if (currentSection.type == WINTER_UNKNOWN) {
            currentSection.addLocation(location)
            currentSection.type = classifySection(currentSection)

            if (currentSection.type != WINTER_UNKNOWN) {
                newSection = currentSection
            }
        } else {

            // Lift Section
            if (currentSection.type == WINTER_SKI_LIFT) {
                val top = currentSection.metrics.finishAltitude
                // When the fix has no bearing, the bearing from the lift's last location to this
                // one is used instead.
                var bearing: Float? = if (location.hasBearing()) location.bearing else null
                if (bearing == null && currentSection.locations.isNotEmpty()) {
                    bearing = currentSection.locations.last().bearingTo(location)
                }

                // The lift continues while it has no finish altitude or the location is at or
                // above it. Below it, the lift continues only while no bearing is known or the
                // wrapDegrees difference from the section bearing is under 10.
                var stillOnLift = top == null || location.altitude >= top
                if (!stillOnLift) {
                    stillOnLift = bearing == null ||
                            abs(GeoUtils.wrapDegrees(currentSection.bearing, bearing.toDouble())) < 10
                }

                // A fitting location first folds any pending locations back into the lift, so a
                // short deviation does not split it.
                if (stillOnLift) {
                    finishPendingSection()
                    currentSection.addLocation(location)
                } else if (pendingSection == null) {
                    pendingSection = CCTrackSection()
                }
            } else if (currentSection.type == WINTER_SKI_RUN) {
                val altitude = location.altitude
                val lowest = currentSection.metrics.minAltitude
                // With no minimum altitude the raw altitude is used. For example, with a lowest
                // point of 1500, an altitude of 1498 gives -2 and the run continues. An altitude
                // of 1503 gives 3, so the run continues only if speed exceeds 6 and the altitude
                // dropped since the previous location.
                val heightChange = lowest?.let { altitude - it } ?: altitude
                val lastLoc = lastLocation

                // A run continues at or below its lowest point so far, or while moving faster than
                // 6 and still descending.
                if (heightChange <= 0 ||
                    (location.speed > 6.0 && lastLoc != null && location.altitude < lastLoc.altitude)) {
                    finishPendingSection()
                    currentSection.addLocation(location)
                } else if (pendingSection == null) {
                    pendingSection = CCTrackSection()
                }
            }
        }

        // Set for every non-null location, including those seen before the first classification,
        // so the run's descent check always compares with the previous fix.
        lastLocation = location

        // The location that opened or extends a pending section is added here, not to the current
        // section.
        val draftSection = pendingSection
        if (draftSection != null) {
            draftSection.addLocation(location)
            draftSection.type = classifySection(draftSection)

            // If the pending section has the current type, it is merged back. If it has another
            // known type, it becomes current and is returned. If it is still unknown, it waits for
            // more locations.
            if (draftSection.type == currentSection.type) {
                finishPendingSection()
            } else if (draftSection.type != WINTER_UNKNOWN) {
                currentSection = draftSection
                pendingSection = null
                newSection = currentSection
            }
        }

        // Counts are raised before naming, so the first lift is named with a lift count of 1 and a
        // run count of 0.
        if (newSection != null) {
            recordSectionType(newSection.type)
            newSection.name = sectionNameProvider.sectionName(newSection.type, liftCount, runCount)

            // Only the update path for a non-null location calls stop; the null-location path does
            // not.
            if (newSection.type == WINTER_SKI_RUN) {
                wearDispatcher.stop()
            }
        }

        return newSection
    }

    fun reset() {
        currentSection = CCTrackSection()
        pendingSection = null

        liftCount = 0
        runCount = 0
    }

    /**
     * Appends the pending locations through addSection and always clears pendingSection.
     */
    private fun finishPendingSection() {
        pendingSection?.let {
            currentSection.addSection(it)
        }

        pendingSection = null
    }

    /**
     * Returns vertical change per second, or 0 when durationHours is below 1. For example, 720
     * over 2 gives 720 / 7200 = 0.1.
     */
    private fun climbRate(section: CCTrackSection): Double {
        val durationHours = section.metrics.durationHours
        if (durationHours < 1) return 0.0

        val vertical = section.metrics.verticalChange
        val durationSeconds = durationHours * 3600.0

        return vertical / durationSeconds
    }

    /**
     * Any type other than a lift counts as a run.
     */
    private fun recordSectionType(type: WinterActivityType) {
        if (type == WINTER_SKI_LIFT) {
            liftCount += 1
        } else {
            runCount += 1
        }
    }

    private fun classifySection(section: CCTrackSection): WinterActivityType {
        val stats = section.metrics

        // Only sections at least minDistance long get these tests. A section is a lift if the
        // straight, steady climb test passes, if climbRate exceeds 600, or if the vertical change
        // reaches 100. It is a run if it dropped by at least minVerticalChange and has a maxSpeed
        // of at least 6 or a durationHours of at least 20.
        if (stats.distance >= minDistance) {
            // --- Detect Chairlift ---
            if ((stats.verticalChange >= minVerticalChange &&
                        section.straightDistance >= minDistance &&
                        stats.durationHours >= 50 &&
                        section.straightnessPercent > 70) ||
                climbRate(section) > 600 ||
                stats.verticalChange >= 100 ) {
                return WINTER_SKI_LIFT
            }

            // --- Detect Ski Run ---
            else if (stats.verticalChange <= -minVerticalChange &&
                (stats.maxSpeed >= 6.0 || stats.durationHours >= 20)) {
                return WINTER_SKI_RUN
            }
        }

        // Before any section has been counted, a section is a lift if its straight distance is
        // over twice minDistance (over 100 when minDistance is 50) and it climbed more than
        // minVerticalChange.
        if (liftCount == 0 && runCount == 0 && section.straightDistance > 2 * minDistance &&
            section.metrics.verticalChange > minVerticalChange) {
            return WINTER_SKI_LIFT
        }

        return WINTER_UNKNOWN
    }
}
