/*
 * Rebuilds a stored track by resetting a TrackUpdater and replaying the track's stored locations
 * through it. Locations are read from storage once to check that there are any, then again into
 * the segment, and activity.locations is then checked again for emptiness. The rebuilt track
 * replaces the current recording track. With upload, the metrics read before the replay are put
 * back on activity; without upload, the new metrics and the track are saved.
 */
package com.telrivik.skitracks.analysis

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.TrackUpdater
import timber.log.Timber
import org.joda.time.DateTime

class TrackReprocessor(
    private val storage: LocalTrackStorage,
    private val processor: TrackUpdater
) {
    /**
     * In a two-argument call Kotlin picks this overload over the defaulted one, so such calls
     * reprocess with isReprocess true.
     */
    fun reprocess(activity: CCTrack, upload: Boolean): CCTrack {
        return reprocess(activity, upload, true)
    }

    fun reprocess(activity: CCTrack, upload: Boolean, isReprocess: Boolean = false): CCTrack {
        val locs: List<CCTrackLocation> = storage.getTrackLocations(activity).toList()
        if (locs.isEmpty()) {
            Timber.w("Cannot reprocess track(${activity.parseId}). It has no locations")
            return activity
        }

        processor.reset()

        val milestoneMetrics = activity.trackMetrics
        // The sections are emptied and the segment's locations reloaded before activity.locations
        // is read for the replay.
        activity.trackSegment.sections = ArrayList()
        activity.trackSegment.locations = ArrayList(storage.getTrackLocations(activity))
        val filteredLocs = activity.locations
        if (filteredLocs.isEmpty()) {
            Timber.w("Cannot reprocess track (${activity.parseId}). " +
                    "There are no locations after filtering them.")
            return activity
        }

        // Throws if addLocations returns null.
        val newActivity = processor.addLocations(activity, filteredLocs.map { it.toLocation() })!!
        storage.replaceCurrentRecordingTrack(newActivity)
        activity.setSensorDataModifiedAtUtc(DateTime.now())

        if (isReprocess) {
            activity.touch(updateSensorData = true)
        }

        // With upload, only the trackMetrics reference read before the replay is restored, and
        // nothing is saved locally here.
        if (upload) {
            activity.trackMetrics = milestoneMetrics
        } else {
            storage.saveTrackMetrics(activity.trackMetrics)
            storage.updateTrack(activity)
        }

        return newActivity
    }
}
