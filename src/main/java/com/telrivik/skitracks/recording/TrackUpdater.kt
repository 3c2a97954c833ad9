/*
 * Folds locations into a track; RecordingController treats a null result from `addLocation` as a
 * rejected location.
 */
package com.telrivik.skitracks.recording

import android.location.Location
import com.telrivik.skitracks.dataobjects.CCTrack

interface TrackUpdater {
    fun addLocation(currentTrack: CCTrack, location: Location?, isLive: Boolean): CCTrack?
    fun addLocations(currentTrack: CCTrack, locations: List<Location>): CCTrack?
    fun reset()
}
