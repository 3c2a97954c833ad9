/*
 * Syncs a track that already has a remote record. It checks for a signed-in user, loads the
 * track's locations, maps the track onto remoteActivity and uploads a new activity data file only
 * when sensor data is pending. After the record is saved, sensorDataModifiedAt is cleared and the
 * media relation is reconciled with the local photos. syncMedia reports a failed final save
 * through mediaSaveError, so run still clears the modified dates before returning that failure.
 */
package com.telrivik.skitracks.importexport.sync.tasks

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.importexport.sync.ParseActivityRecordSaveErrorParse
import com.telrivik.skitracks.importexport.sync.ParseMediaRetrievalErrorParse
import com.telrivik.skitracks.importexport.sync.ParseSyncError
import com.telrivik.skitracks.importexport.sync.ParseUnauthenticatedErrorParse
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseRelation
import timber.log.Timber

/**
 * Updates the existing remote [ParseObject] record of a [CCTrack] and syncs the record's media
 * with the track's photos.
 *
 * track -> The [CCTrack] to be uploaded
 */
class ExistingTrackUpload(private val connector: LocalTrackStorage, private val repository: ParseActivitySync,
                          private val userWrapper: CurrentUserProvider, private val mapper: ParseActivityMapper,
                          val track: CCTrack, val remoteActivity: ParseObject) : SyncTask {

    /**
     * Set only by syncMedia when saving the record after media changes fails; run turns it into a
     * Failure after local updates.
     */
    private var mediaSaveError: ParseException? = null

    override fun run(): SyncResult {
        val user = userWrapper.getCurrentUser()
        if (user == null) {
            return SyncResult.Failure(ParseUnauthenticatedErrorParse(null))
        }

        // The locations are loaded onto the segment before mapping and uploading, both of which
        // take the track.
        track.trackSegment.locations = ArrayList(connector.getTrackLocations(track))

        val file: ParseFile?

        // Get upload file if sensor data is pending
        mapper.toParseObject(track, remoteActivity)

        // A failed data upload returns before the record is saved, leaving sensor data still
        // pending.
        if (track.isSensorDataPending) {
            try {
                file = repository.uploadActivityData(track)
            } catch (e: ParseSyncError) {
                return SyncResult.Failure(e)
            }

            remoteActivity.put("activityData", file)
        }

        // If this save fails, sensorDataModifiedAt is not cleared, so the next sync uploads the
        // data again.
        try {
            remoteActivity.save()
        } catch (e: ParseException) {
            return SyncResult.Failure(
                    ParseActivityRecordSaveErrorParse(
                        "Failed to save track ${track.id} on upload update to activity ${remoteActivity.objectId}",
                        e
                    ))
        }

        track.sensorDataModifiedAt = null
        connector.updateTrack(track)

        // find currently uploaded media
        val media = connector.getTrackPhotos(track)
        val mediaRelation = remoteActivity.getRelation<ParseObject>("media")

        if (media.isEmpty()) {
            // No media to add or remove: done
        } else {
            try {
                val queryResults = mediaRelation.query.orderByAscending("takenAt").find()
                syncMedia(mediaRelation, media, queryResults)
            } catch (e: ParseException) {
                // OBJECT_NOT_FOUND is treated as an empty relation, so every local photo is
                // treated as new. Any other error fails the task before the modified dates are
                // cleared.
                if (e.code != ParseException.OBJECT_NOT_FOUND) {
                    return SyncResult.Failure(
                        ParseMediaRetrievalErrorParse(
                            "Failed to retrieve media for activity ${remoteActivity.objectId}",
                            e
                        )
                    )
                } else {
                    syncMedia(mediaRelation, media, emptyList())
                }
            }
        }

        // Failed photo uploads and deletions are only logged, so the dates are cleared even when
        // some media did not sync.
        track.clearModifiedDates()
        connector.updateTrack(track)

        mediaSaveError?.let {
            return SyncResult.Failure(
                ParseActivityRecordSaveErrorParse(
                    "Failed to save media relation for activity ${remoteActivity.objectId}",
                    it
                )
            )
        }

        return SyncResult.Success
    }

    private fun syncMedia(
        mediaRelation: ParseRelation<ParseObject>,
        localMedia: List<CCTrackPhoto>,
        remoteMedia: List<ParseObject>
    ) {
        // findOrphans
        val mediaToRemove = remoteMedia.filterTo(mutableListOf()) { parseObject ->
            localMedia.none { photo ->
                parseObject.objectId == photo.parseID
            }
        }

        val mediaToAdd = localMedia.filterTo(mutableListOf()) { photo ->
            remoteMedia.none { parseObject ->
                photo.parseID == parseObject.objectId
            }
        }

        var shouldSaveActivity = false

        // Remove orphans
        if (mediaToRemove.isNotEmpty()) {
            val deletedMedia = mutableListOf<ParseObject>()
            mediaToRemove.forEach { parseMedia ->
                try {
                    parseMedia.delete()
                    deletedMedia.add(parseMedia)
                    shouldSaveActivity = true
                } catch (e: ParseException) {
                    Timber.e(e, "Failed to delete remote media: ${parseMedia.objectId}")
                }
            }

            // Only media whose remote delete succeeded are removed from the relation.
            deletedMedia.forEach { parseMedia ->
                mediaRelation.remove(parseMedia)
            }
        }

        //Add new media
        if (mediaToAdd.isNotEmpty()) {
            // An iterator is used so that failed uploads can be dropped from mediaToAdd, which
            // keeps them out of saveTrackPhotos.
            val addedMedia = mediaToAdd.listIterator()

            for (photo in addedMedia) {
                try {
                    val parseMedia = repository.uploadPhoto(remoteActivity, photo)
                    mediaRelation.add(parseMedia)
                    photo.parseID = parseMedia.objectId

                    shouldSaveActivity = true
                } catch (e: Throwable) {
                    Timber.e(e, "Failed to upload track photo (${photo.id}) in track (${track.id})")
                    // Failed uploads are not saved locally
                    addedMedia.remove()
                }
            }

        }

        // Local photos, with their new parseIDs, are stored only after the record save succeeds;
        // on failure the error is kept in mediaSaveError.
        if (shouldSaveActivity || mediaToAdd.isNotEmpty()) {
            try {
                remoteActivity.save()
                if (mediaToAdd.isNotEmpty()) connector.saveTrackPhotos(mediaToAdd)
            } catch (e: ParseException) {
                Timber.w("Failed to save activity after updating media relation")
                mediaSaveError = e
            }
        }
    }
}
