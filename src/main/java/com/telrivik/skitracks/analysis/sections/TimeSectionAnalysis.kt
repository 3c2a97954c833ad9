/*
 * Cuts a filtered track into consecutive one-hour windows (3600 in timestamp units), measured from
 * the first location's timestamp rather than from clock hours. Each window is wrapped as a section
 * item named by its 1-based position. The work runs only when the returned Single is subscribed.
 */
package com.telrivik.skitracks.analysis.sections

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.SegmentKind
import com.telrivik.skitracks.utils.common.TrackFilter
import io.reactivex.Single

class TimeSectionAnalysis(private val analysisSectionNameProvider: SectionLabelFormatter) : BaseSectionAnalysis() {

    fun analyzeByTime(track: CCTrack, maxDistance: Double): Single<List<AnalysisSectionItem>> {
        val singleSectionsWithMetrics = Single.fromCallable {
            val locations = TrackFilter.filterLocations(track.trackSegment.locations, track.trimmedStart, maxDistance)
            if (locations.isEmpty()) {
                return@fromCallable listOf<CCTrackSection>()
            } else {
                var sectionsWithMetrics = mutableListOf<CCTrackSection>()
                // The window length stays fixed; windows advance by adding it to lastLocTime.
                var currSectionLength = 3600.0

                // lastLocTime marks the start of the open window, not the time of the last
                // location.
                var lastLocTime = locations.first().timestamp
                val sectionLocations = mutableListOf<CCTrackLocation>();
                val addSection = {
                    // Create a section having all the collected locations
                    val section = CCTrackSection.fromLocations(sectionLocations.map { it.toLocation() })

                    // All time intervals are one hour long
                    section.legacyType = SegmentKind.TIME_INTERVAL_1HR
                    section.name = analysisSectionNameProvider.formatHourLabel(sectionsWithMetrics.size + 1)

                    sectionsWithMetrics.add(section)
                    sectionLocations.clear()
                }

                locations.forEach {
                    if (it.timestamp - lastLocTime < currSectionLength) {
                        sectionLocations.add(it)
                        return@forEach
                    }

                    //  close sections until the location falls
                    //  into the current one
                    while ((it.timestamp - lastLocTime) >= currSectionLength) {
                        // Example with windows from t=0: a fix at 7300 closes the window holding
                        // the earlier fixes and moves the start to 3600. It then closes a second
                        // window with no locations, moves to 7200 and joins the third. A gap
                        // therefore yields empty sections and keeps names aligned with elapsed
                        // hours.
                        addSection.invoke()
                        // move to the next section
                        lastLocTime += currSectionLength
                    }
                    sectionLocations.add(it)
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
