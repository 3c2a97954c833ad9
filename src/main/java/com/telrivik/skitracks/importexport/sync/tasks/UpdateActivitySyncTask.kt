/*
 * Brings a track that exists both locally and in the Parse cloud up to date from the cloud. After
 * checking for a signed-in user, it replaces the track's sensor data from the downloaded JSON only
 * when the remote sensor date is newer. It then downloads photos not yet stored locally, overlays
 * the record's metadata and saves the track with its modified dates cleared.
 */
package com.telrivik.skitracks.importexport.sync.tasks

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.importexport.sync.ParseActivityDataParsingErrorParse
import com.telrivik.skitracks.importexport.sync.ParseMediaRetrievalErrorParse
import com.telrivik.skitracks.importexport.sync.ParseUnauthenticatedErrorParse
import com.telrivik.skitracks.importexport.sync.TrackJsonMapper
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.PhotoDownloader
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.parse.ParseException
import com.parse.ParseObject
import timber.log.Timber
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONException
import org.json.JSONObject

class UpdateActivitySyncTask(
        private val localTrackStorage: LocalTrackStorage,
        private val cloudRepository: ParseActivitySync,
        private val parseUserWrapper: CurrentUserProvider,
        private val parseMapper: ParseActivityMapper,
        private val parseActivityDataJSONHandler: TrackJsonMapper,
        private val parseMediaDownloader: PhotoDownloader,
        val remote: ParseObject,
        val localTrack: CCTrack
) : SyncTask {
    /**
     * Executes the synchronization behaviour for the existing activity.
     */
    override fun run(): SyncResult {
        if (parseUserWrapper.getCurrentUser() == null) {
            return SyncResult.Failure(ParseUnauthenticatedErrorParse())
        }

        // When the remote is not newer, the metadata overlay at the end mutates localTrack itself.
        var track = localTrack

        if (isRemoteNewer()) {
            val rawActivity: JSONObject
            try {
                rawActivity = cloudRepository.getActivityData(remote)
            } catch (e: Exception) {
                // Unlike the parsing failure below, this returns the raw exception without
                // wrapping it.
                return SyncResult.Failure(e)
            }

            // Use the cloud data to replace the local data since there
            // has been a change on the cloud for this activity
            try {
                track = parseActivityDataJSONHandler.fromJson(rawActivity).track
                // The parsed track keeps the local id so later storage calls, including the final
                // updateTrack, address the existing local track.
                track.id = localTrack.id
            } catch (e: JSONException) {
                return SyncResult.Failure(ParseActivityDataParsingErrorParse("Failed to parse activity data from activity(${remote.objectId}) to track(${localTrack.id})", e))
            }

            // Storage replacement runs only when the parsed segment has sections.
            if (!track.trackSegment.sections.isEmpty()) localTrackStorage.replaceCurrentRecordingTrack(track)
        }

        val mediaRelation = remote.getRelation<ParseObject>("media")
        try {
            for (photo in downloadPhotos(mediaRelation.query.orderByAscending("takenAt").find())) {
                localTrackStorage.saveTrackPhotoData(photo)
            }
        } catch (e: ParseException) {
            return SyncResult.Failure(ParseMediaRetrievalErrorParse("Failed to retrieve media on download update for track(${track.id} and activity(${remote.objectId})", e))
        }

        // Metadata is applied last, after any JSON replacement, so remote record values override
        // those from the JSON.
        track = parseMapper.toTrack(remote, track)
        track.clearModifiedDates()
        localTrackStorage.updateTrack(track)

        return SyncResult.Success
    }

    /**
     * Returns a boolean value that indicates whether the sensor data on the Parse Cloud
     * has been updated since the local version
     *
     * @return Whether or not the Activity stored remotely has been updated
     */
    fun isRemoteNewer(): Boolean {
        val local = localTrack.sensorDataModifiedAt
        val remoteDate = if (remote.has("sensorDataUpdatedAt"))
            DateTime(remote.getDate("sensorDataUpdatedAt"), DateTimeZone.UTC)
        else
            null
        // With both dates present, the local one must be strictly earlier: local 10:00 and remote
        // 10:05 UTC gives true, and equal times give false. A remote date with no local one gives
        // true, and a missing remote date always gives false.
        return if (local != null && remoteDate != null) {
            local.isBefore(remoteDate)
        } else (local == null && remoteDate != null) /* If only remote, this would be a newer version */
    }

    /**
     * Skips media whose object id already matches a stored photo's parseID for this track, so
     * repeated syncs do not download photos twice. A failed download is logged as a warning and
     * left out.
     */
    private fun downloadPhotos(list: List<ParseObject>): List<CCTrackPhoto> {
        val photos = mutableListOf<CCTrackPhoto>()
        val trackPhotos = localTrackStorage.getAllTrackPhotosForTrack(localTrack.id)
        for (media in list.filter { m -> trackPhotos.none { tp -> m.objectId == tp.parseID } }) {
            try {
                val name = parseMediaDownloader.downloadPhoto(media)
                val photo = parseMapper.toTrackPhoto(media)
                photo.image = name
                photo.thumbnail = name
                photo.trackID = localTrack.id
                photos.add(photo)
            } catch (e: Exception) {
                Timber.w("Failed to download Parse image: ${media.objectId}")
            }
        }
        return photos
    }
}
