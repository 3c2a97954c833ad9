/*
 * Imports an activity that exists only in the Parse cloud into local storage. The run first
 * requires a signed-in user, downloads the activity's JSON data and parses it into a track, then
 * overlays the record's metadata. It writes the track, its metrics, segment locations and
 * sections, and finally downloads its photos. Each early failure returns a Failure result instead
 * of throwing, and the track is marked unmodified at the end so the import is not seen as a local
 * change to upload.
 */
package com.telrivik.skitracks.importexport.sync.tasks

import com.telrivik.skitracks.analysis.TrackReprocessor
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.importexport.sync.ParseActivityDataParsingErrorParse
import com.telrivik.skitracks.importexport.sync.ParseMediaRetrievalErrorParse
import com.telrivik.skitracks.importexport.sync.ParseSyncError
import com.telrivik.skitracks.importexport.sync.ParseUnauthenticatedErrorParse
import com.telrivik.skitracks.importexport.sync.TrackJsonMapper
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.PhotoDownloader
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.parse.ParseException
import com.parse.ParseObject
import timber.log.Timber
import org.json.JSONException
import org.json.JSONObject

class NewActivitySyncTask(
        private val localTrackStorage: LocalTrackStorage,
        private val cloudRepository: ParseActivitySync,
        private val parseUserWrapper: CurrentUserProvider,
        private val parseMapper: ParseActivityMapper,
        private val parseActivityDataJSONHandler: TrackJsonMapper,
        private val activityReprocessor: TrackReprocessor,
        private val parseMediaDownloader: PhotoDownloader,
        val remote: ParseObject
) : SyncTask {
    /**
     * Executes the synchronization behaviour for the new activity.
     */
    override fun run(): SyncResult {

        if (parseUserWrapper.getCurrentUser() == null) {
            return SyncResult.Failure(ParseUnauthenticatedErrorParse())
        }

        val rawActivity: JSONObject
        try {
            rawActivity = cloudRepository.getActivityData(remote)
        } catch (e: Exception) {
            return SyncResult.Failure(ParseSyncError("Failed to retrieve activity data for activity: ${remote.objectId}", e))
        }

        val requiresProcessing: Boolean
        val noSegments: Boolean
        var track: CCTrack
        try {
            val result = parseActivityDataJSONHandler.fromJson(rawActivity)
            track = result.track
            requiresProcessing = result.requiresProcessing
            noSegments = result.noSegments
        } catch (e: JSONException) {
            return SyncResult.Failure(ParseActivityDataParsingErrorParse("Failed to convert activity data to track: ${remote.objectId}", e))
        }

        // Values from the Parse record replace those the JSON produced for every field the mapper
        // reads.
        track = parseMapper.toTrack(remote, track)

        // The metrics, segment and photo steps below read track.id after this import, so it must
        // run first.
        localTrackStorage.importTrack(track)
        val trackMetrics = track.trackMetrics
        trackMetrics.trackId = track.id
        localTrackStorage.createTrackMetrics(trackMetrics)
        // The segment id is taken from the storage's segment count for this track, and an empty
        // location list is not saved.
        track.trackSegment.id = localTrackStorage.getTrackSegmentCount(track)
        if (!track.trackSegment.locations.isEmpty()) {
            localTrackStorage.saveTrackLocations(track.trackSegment.locations, track.trackSegment)
        }

        // Exactly one branch runs, in priority order. Tracks flagged for processing are
        // reprocessed with false and tracks without segments with true. Only otherwise are parsed
        // sections attached to the segment id and saved as they are, and with no sections nothing
        // happens here.
        if (requiresProcessing) {
            activityReprocessor.reprocess(track, false)
        } else if (noSegments) {
            activityReprocessor.reprocess(track, true)
        } else if (!track.trackSegment.sections.isEmpty()) {
            // Segment sections have been correctly identified already
            for (section in track.trackSegment.sections) {
                section.segmentId = track.trackSegment.id
            }
            localTrackStorage.saveTrackSections(track.trackSegment.sections)
        }

        val mediaRelation = remote.getRelation<ParseObject>("media")
        try {
            // Photos are fetched in takenAt order. A failing query ends the run with a Failure
            // after the track has already been written locally, and nothing here undoes those
            // writes.
            val remoteMedia = mediaRelation.query.orderByAscending("takenAt").find()
            for (trackPhoto in downloadPhotos(remoteMedia, track)) {
                localTrackStorage.saveTrackPhotoData(trackPhoto)
            }
        } catch (e: ParseException) {
            return SyncResult.Failure(ParseMediaRetrievalErrorParse("Failed to retrieve media for activity: ${remote.objectId}", e))
        }

        // Clear the dirty dates
        // The activity has already been set to synchronized
        // so we do not want to mark this activity dirty
        track.clearModifiedDates()
        localTrackStorage.updateTrack(track)

        return SyncResult.Success
    }

    /**
     * Downloads each media file and maps its record to a photo tied to this track. A photo that
     * fails is logged and left out, so one bad file does not stop the rest.
     */
    private fun downloadPhotos(list: List<ParseObject>, track: CCTrack): List<CCTrackPhoto> {
        val photos = mutableListOf<CCTrackPhoto>()
        for (media in list) {
            try {
                val name = parseMediaDownloader.downloadPhoto(media)
                val photo = parseMapper.toTrackPhoto(media)
                photo.image = name
                photo.thumbnail = name
                photo.trackID = track.id
                photos.add(photo)
            } catch (e: Exception) {
                Timber.e(e, "Failed to download Parse image: ${media.objectId}")
            }
        }
        return photos
    }
}
