/*
 * Splits a live location stream into ascent and descent sections. Fixes that extend the current
 * section's altitude extreme join it. A fix moving away opens a pending section, which is merged
 * back if it goes the same way, or replaces the current section once its own change crosses the
 * threshold the other way. update returns a section only on the call that classifies it.
 */
package com.telrivik.skitracks.analysis

import android.location.Location
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.WinterActivityType
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleController

/**
 * Classifies a stream of live locations into ASCENT/DESCENT sections using an
 * elevation-change threshold, and owns the ascent/descent counters used
 * to name new sections.
 */
class SkiSectionDetector(
        private val thresholdMeters: Double,
        private val defaultNameProvider: SectionNameProvider,
        private val wearSkiSectionChangeDispatcher: RecordingLifecycleController
) : SectionSource {

    /**
     * Each counter rises just before a newly classified section is named, so the first ascent is
     * named with count 1.
     */
    var ascentCount = 0
        private set
    var descentCount = 0
        private set

    override lateinit var currentSection: CCTrackSection
        private set
    // Collects locations that may start a section of another type until they are classified
    private var pendingSection: CCTrackSection? = null

    /**
     * currentSection is lateinit, so reset() must run before the first update.
     */
    init {
        reset()
    }

    /**
     * A null location adds nothing and returns the section still being built: the unclassified
     * first one, else any pending one, else null.
     */
    override fun update(location: Location?): CCTrackSection? {
        if (location == null) {
            if (currentSection.type == WinterActivityType.WINTER_UNKNOWN) {
                return currentSection
            } else if (pendingSection != null) {
                return pendingSection
            }
            return null
        }

        var completedSection: CCTrackSection? = null
        if (currentSection.type == WinterActivityType.WINTER_UNKNOWN) {
            currentSection.addLocation(location)
            currentSection.type = classify(currentSection)
            if (currentSection.type != WinterActivityType.WINTER_UNKNOWN) {
                completedSection = currentSection
            }
        } else if (currentSection.type == WinterActivityType.WINTER_ASCENT) {
            // With no max altitude yet, the elvis makes this comparison true. A fix at or above
            // the peak absorbs any pending dip back into the ascent.
            if (location.altitude >= (currentSection.metrics.maxAltitude ?: location.altitude)) {
                if (pendingSection != null) {
                    currentSection.addSection(pendingSection!!)
                    pendingSection = null
                }
                currentSection.addLocation(location)
            } else if (pendingSection == null) {
                // The fix itself is added to the new pending section in the block below.
                pendingSection = CCTrackSection()
            }
        } else if (currentSection.type == WinterActivityType.WINTER_DESCENT) {
            if (location.altitude <= (currentSection.metrics.minAltitude ?: location.altitude)) {
                if (pendingSection != null) {
                    currentSection.addSection(pendingSection!!)
                    pendingSection = null
                }
                currentSection.addLocation(location)
            } else if (pendingSection == null) {
                pendingSection = CCTrackSection()
            }
        }

        // With a 50 m threshold during an ascent, a pending section falling 55 m from its first
        // fix becomes the current descent. One rising 50 m merges into the ascent, and anything in
        // between stays pending.
        if (pendingSection != null) {
            pendingSection!!.addLocation(location)
            pendingSection!!.type = classify(pendingSection!!)
            when {
                pendingSection!!.type == currentSection.type -> {
                    currentSection.addSection(pendingSection!!)
                    pendingSection = null
                }
                pendingSection!!.type != WinterActivityType.WINTER_UNKNOWN -> {
                    currentSection = pendingSection!!
                    pendingSection = null
                    completedSection = currentSection
                }
            }
        }

        if (completedSection != null) {
            if (completedSection.type == WinterActivityType.WINTER_ASCENT) {
                ascentCount++
            } else if (completedSection.type == WinterActivityType.WINTER_DESCENT) {
                wearSkiSectionChangeDispatcher.stop()
                descentCount++
            }
            completedSection.name = defaultNameProvider.sectionName(completedSection.type, ascentCount, descentCount)
        }

        return completedSection
    }

    /** The running length of the current section plus any pending (not-yet-classified) one. */
    fun getTotalLength(): Double {
        var length = currentSection.metrics.distance
        if (pendingSection != null) length += pendingSection!!.metrics.distance
        return length
    }

    fun reset() {
        ascentCount = 0
        descentCount = 0
        currentSection = CCTrackSection()
        pendingSection = null
    }

    /**
     * Only the net change from first to last fix counts. With threshold 50 and start 1000, an end
     * of 1060 gives ASCENT, 940 gives DESCENT and 1030 gives UNKNOWN; a missing altitude counts as
     * zero gain.
     */
    private fun classify(section: CCTrackSection): WinterActivityType {
        val endAltitude = section.metrics.endAltitude
        val startAltitude = section.metrics.startAltitude
        val gain = if (endAltitude != null && startAltitude != null) endAltitude - startAltitude else 0.0
        return when {
            gain >= thresholdMeters -> WinterActivityType.WINTER_ASCENT
            gain <= -thresholdMeters -> WinterActivityType.WINTER_DESCENT
            else -> WinterActivityType.WINTER_UNKNOWN
        }
    }
}
