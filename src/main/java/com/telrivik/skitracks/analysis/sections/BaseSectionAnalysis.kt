package com.telrivik.skitracks.analysis.sections

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackSection
import io.reactivex.Single

abstract class BaseSectionAnalysis {

    /**
     * Stamps the track context (the segment description and the track's
     * activity/timezone) onto each section, folded into AnalysisSectionItem.
     */
    protected fun mapSectionsToItems(sectionsSingle: Single<List<CCTrackSection>>, track: CCTrack): Single<List<AnalysisSectionItem>> {
        return sectionsSingle.map { sections -> sections.map {
            //  Copy the track segment's description and id onto each section (the detail screen
            //  reads the section's locations by segment id)
            it.apply { comment = track.trackSegment.description; segmentId = track.trackSegment.segmentId }
            AnalysisSectionItem(it, track.activity, track.tz)
        } }
    }

}
