package com.telrivik.skitracks.analysis.sections

import com.telrivik.skitracks.dataobjects.ActivityType
import com.telrivik.skitracks.dataobjects.CCTrackSection

/**
 * One analysis section row plus the parent track's activity and timezone
 * the row needs to render.
 */
data class AnalysisSectionItem(
    val section: CCTrackSection,
    val activity: ActivityType,
    val timezone: Int
)
