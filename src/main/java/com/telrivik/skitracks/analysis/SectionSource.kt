/*
 * Holds the section being built and turns each location update into an optional new section.
 */
package com.telrivik.skitracks.analysis

import android.location.Location
import com.telrivik.skitracks.dataobjects.CCTrackSection

interface SectionSource {
    val currentSection: CCTrackSection
    fun update(location: Location?): CCTrackSection?
}
