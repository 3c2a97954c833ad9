/*
 * Cuts a filtered track into consecutive sections of equal distance, one or five kilometres or
 * miles each, and wraps them as section items. The work runs inside Single.fromCallable, so it
 * happens only when the Single is subscribed.
 */
package com.telrivik.skitracks.analysis.sections

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.SegmentKind
import com.telrivik.skitracks.extensions.distanceBetween
import com.telrivik.skitracks.extensions.METERS_PER_MILE
import com.telrivik.skitracks.utils.AppPreferences
import com.telrivik.skitracks.utils.common.TrackFilter
import io.reactivex.Single

class DistanceSectionAnalysis(private val analysisSectionNameProvider: SectionLabelFormatter) : BaseSectionAnalysis() {

    enum class DistanceSpan(val value: Double) {
        One(1.0),
        Five(5.0)
    }

    fun analyzeByDistance(track: CCTrack, maxDistance: Double): Single<List<AnalysisSectionItem>> {
        val singleSectionsWithMetrics = Single.fromCallable {
            val locations = TrackFilter.filterLocations(track.trackSegment.locations, track.trimmedStart, maxDistance)

            val metersPerDistanceMarker = if (AppPreferences.isMetricUnits()) 1000.0 else METERS_PER_MILE
            // Tracks of 25000 m or more use five-unit spans, so a 30 km metric track gets 5000 m
            // sections and a 12 km one gets 1000 m sections.
            val distanceMultiplier = if (track.trackMetrics.distance >= 25000) DistanceSpan.Five else DistanceSpan.One

            if (locations.isEmpty()) {
                return@fromCallable listOf<CCTrackSection>()
            } else {
                var sectionsWithMetrics = mutableListOf<CCTrackSection>()
                val minDist = metersPerDistanceMarker * distanceMultiplier.value

                var prevLoc: CCTrackLocation? = null
                var currDist: Double = 0.0
                val sectionLocations = mutableListOf<CCTrackLocation>();

                // Closes the collected locations as a section named by its 1-based position. It
                // then subtracts one span from the running distance so any overshoot carries into
                // the next section.
                val addSection = {
                    // Create a section having all the collected locations
                    val section = CCTrackSection.fromLocations(sectionLocations.map { it.toLocation() })
                    section.legacyType = if (distanceMultiplier == DistanceSpan.One) SegmentKind.DISTANCE_1 else SegmentKind.DISTANCE_5
                    section.name = analysisSectionNameProvider.formatDistanceLabel(distanceMultiplier, sectionsWithMetrics.size + 1)

                    sectionsWithMetrics.add(section)
                    sectionLocations.clear()
                    currDist -= minDist
                }

                locations.forEach {
                    // The first location only seeds prevLoc, since a distance needs a previous
                    // fix.
                    if (prevLoc != null) {
                        val deltaDist = prevLoc!!.distanceBetween(it, true)
                        currDist += deltaDist
                        // Example with 1000 m spans: if the running total reaches 1030 m at this
                        // fix, the section closes before the fix is added. The fix starts the next
                        // section and 30 m carries over.
                        if (currDist >= minDist) {
                            addSection()
                        }
                    }
                    sectionLocations.add(it)
                    prevLoc = it
                }

                // add the last one even if not full
                if (sectionLocations.size > 0) {
                    addSection()
                }

                return@fromCallable sectionsWithMetrics.toList()
            }
        }
        return mapSectionsToItems(singleSectionsWithMetrics, track)
    }

}
