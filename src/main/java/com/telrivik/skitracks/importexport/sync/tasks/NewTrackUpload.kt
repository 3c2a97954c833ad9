/*
 * Creates the remote record for a track. It checks for a signed-in user, loads the locations,
 * uploads the activity data file, maps the track and sets createdBy and activityData, then saves.
 * The new objectId is stored as parseId right away. Each photo is then uploaded into the media
 * relation, with failures only logged. The record is saved a second time if any photo succeeded,
 * and the modified dates are cleared on both the success path and a failed second save.
 */
package com.telrivik.skitracks.importexport.sync.tasks

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.importexport.sync.ParseActivityRecordSaveErrorParse
import com.telrivik.skitracks.importexport.sync.ParseUnauthenticatedErrorParse
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import timber.log.Timber

/**
 * Creates a remote [ParseObject] record for a [CCTrack] and uploads its photos.
 *
 * track -> The [CCTrack] to be uploaded
 */
class NewTrackUpload(private val connector: LocalTrackStorage, private val repository: ParseActivitySync,
                     private val userWrapper: CurrentUserProvider, private val mapper: ParseActivityMapper,
                     val track: CCTrack) : SyncTask {

    override fun run(): SyncResult {
        val user = userWrapper.getCurrentUser()
        if (user == null) {
            return SyncResult.Failure(ParseUnauthenticatedErrorParse(null))
        }

        track.trackSegment.locations = ArrayList(connector.getTrackLocations(track))

        val file: ParseFile

        // Get upload file
        try {
            // Any Exception here fails the task before a record exists.
            file = repository.uploadActivityData(track)
        } catch (e: Exception) {
            return SyncResult.Failure(e)
        }

        val activity = mapper.toParseObject(track)
        try {
            activity.put("createdBy", userWrapper.getCurrentUser())
            activity.put("activityData", file)
            activity.save()
        } catch (e: ParseException) {
            return SyncResult.Failure(
                    ParseActivityRecordSaveErrorParse(
                            "Failed to save track's(${track.id}) activity record on upload", e))
        }

        // The link to the remote record is saved before the photos are uploaded, so later failures
        // still leave the track tied to its record.
        track.parseId = activity.objectId

        connector.updateTrack(track)

        // Upload media
        val media = connector.getTrackPhotos(track)
        val mediaRelation = activity.getRelation<ParseObject>("media")
        var needToSaveAgain = false

        // parseID is set only for photos whose upload succeeded.
        media.forEach { photo ->
            try {
                val parseMedia = repository.uploadPhoto(activity, photo)
                mediaRelation.add(parseMedia)
                photo.parseID = parseMedia.objectId

                needToSaveAgain = true
            } catch (e: Throwable) {
                Timber.e(e, "Failed to upload track photo (${photo.id}) in track (${track.id})")
            }
        }

        // The second save happens only if at least one photo uploaded.
        if (needToSaveAgain) {
            try {
                activity.save()
            } catch (e: ParseException) {
                // A failed second save is logged and returned. The activity record itself
                // already exists and holds this sync version, so the modified dates are still
                // cleared; the photos keep no remote ids.
                Timber.w("Failed to save activity after adding media relation")
                track.clearModifiedDates()
                connector.updateTrack(track)
                return SyncResult.Failure(
                        ParseActivityRecordSaveErrorParse(
                                "Failed to save track's(${track.id}) media relation on upload", e))
            }

            // Saves the whole photo list, including photos whose upload failed.
            connector.saveTrackPhotos(media)
        }

        track.clearModifiedDates()
        connector.updateTrack(track)

        return SyncResult.Success
    }
}
