/*
 * Bundles a track, its recorded locations and an optional duration as one task argument.
 */
package com.telrivik.skitracks.analysismarkers

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation

data class TrackTaskParameter(val track: CCTrack, val locations: List<CCTrackLocation>, val duration: Double?)
