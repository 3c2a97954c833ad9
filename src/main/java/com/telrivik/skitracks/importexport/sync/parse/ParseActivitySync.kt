/*
 * Moves ski tracks between the device and Parse. It lists the signed-in user's Activity records,
 * uploads a track's JSON data as a saved ParseFile, downloads activity data, and uploads track
 * photos as media records with attached JPEG files. CurrentUserProvider gates each user-bound
 * call, TrackJsonMapper builds and fetches the JSON files, ParseActivityMapper builds media
 * records, and PhotoEncoder loads and encodes the bitmaps. All Parse calls here are the blocking
 * find()/save() forms. getActivities reports failure as a SyncResult, while the upload methods
 * throw dedicated exception types.
 */
package com.telrivik.skitracks.importexport.sync.parse

import android.graphics.Bitmap

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.importexport.sync.ParseActivityDataCreationFileErrorParse
import com.telrivik.skitracks.importexport.sync.ParseActivityDataCreationFormatErrorParse
import com.telrivik.skitracks.importexport.sync.ParseActivityDataErrorParse
import com.telrivik.skitracks.importexport.sync.ParseActivityDataNotSaved
import com.telrivik.skitracks.importexport.sync.ParseMediaDataErrorParse
import com.telrivik.skitracks.importexport.sync.ParseMediaDataNotSaved
import com.telrivik.skitracks.importexport.sync.ParseMediaNotFoundErrorParse
import com.telrivik.skitracks.importexport.sync.ParseMediaRecordSaveErrorParse
import com.telrivik.skitracks.importexport.sync.ParseUnauthenticatedErrorParse
import com.telrivik.skitracks.importexport.sync.ParseUserActivitiesRetrievalError
import com.telrivik.skitracks.importexport.sync.TrackJsonMapper
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

class ParseActivitySync(
    private val parseActivityDataJSONHandler: TrackJsonMapper,
    private val parseMapper: ParseActivityMapper,
    private val parseUserWrapper: CurrentUserProvider,
    private val parseMediaHandler: PhotoEncoder,
) {

    /**
     * Lets getActivities return a failure as a value instead of throwing; Failure's toString shows
     * only the wrapped error.
     */
    sealed class SyncResult {
        data class Success(val activities: List<ParseObject>) : SyncResult()
        data class Failure(val error: Exception) : SyncResult() {
            override fun toString(): String = "Error(error=$error)"
        }
    }

    /**
     * Fails with ParseUnauthenticatedErrorParse when nobody is logged in. Otherwise it fetches
     * pages of 1000, newest start first, until a page is short: 2300 records take pages of 1000,
     * 1000 and 300. Exactly 1000 records need a second query that returns 0. An error on any page
     * discards the pages already gathered.
     */
    fun getActivities(): SyncResult {
        parseUserWrapper.getCurrentUser()
            ?: return SyncResult.Failure(ParseUnauthenticatedErrorParse())

        var activityCount: Int
        var skip = 0
        val allActivities = mutableListOf<ParseObject>()
        // Page through the user's activities until a page comes back short
        do {
            val query = ParseQuery.getQuery<ParseObject>("Activity")
                .setLimit(1000)
                .setSkip(skip)
                .whereEqualTo("createdBy", parseUserWrapper.getCurrentUser())
                .orderByDescending("start")
            try {
                val currentPageActivities = query.find()
                allActivities.addAll(currentPageActivities)
                activityCount = currentPageActivities.size
            } catch (e: ParseException) {
                return SyncResult.Failure(ParseUserActivitiesRetrievalError("Failed to get activities", e))
            }
            // Skip grows by the page limit, so each query starts right after the records already
            // read.
            skip += 1000
        } while (activityCount >= 1000)

        return SyncResult.Success(allActivities)
    }

    /**
     * Builds the track's JSON file, saves it, then deletes the local cached copy. JSON, IO and
     * Parse errors each become their own exception, carrying the track id and parseId.
     */
    fun uploadActivityData(track: CCTrack): ParseFile {
        val parseFile: ParseFile
        try {
            parseFile = parseActivityDataJSONHandler.toParseFile(track,
                track.startTime,
                track.tz)
            // The cached name is read before save(), which gives the file its server name.
            val cachedFileName = parseFile.name
            parseFile.save()

            // Runs only after save() succeeded, so a failed upload leaves the cached file in
            // place.
            parseActivityDataJSONHandler.deleteCachedFile(cachedFileName)
        } catch (e: JSONException) {
            throw ParseActivityDataCreationFormatErrorParse(
                "Failed to format parse activity data for track(${track.id}) to activity(${track.parseId})", e)
        } catch (e: IOException) {
            throw ParseActivityDataCreationFileErrorParse(
                "Failed to create parse activity data for track(${track.id}) to activity(${track.parseId})", e)
        } catch (e: ParseException) {
            throw ParseActivityDataErrorParse(
                "Failed to save parse activity data for track(${track.id}) to activity(${track.parseId})", e)
        }

        // save() returning normally is not trusted on its own: a file still dirty or without a URL
        // counts as not uploaded.
        if (parseFile.isDirty || parseFile.url == null) {
            throw ParseActivityDataNotSaved(
                "Activity data parse file not saved for track(${track.id}) to activity (${track.parseId}) file(${parseFile.url})")
        }
        return parseFile
    }

    fun getActivityData(activity: ParseObject): JSONObject {
        return parseActivityDataJSONHandler.downloadActivityData(activity)
    }

    /**
     * Needs a logged-in user and a loadable photo, throwing a not-found error if loading yields
     * null. The media record takes the activity's "timezone" int. The JPEG file is saved before
     * the record that points to it, so a record-save failure leaves the saved file unreferenced by
     * this method.
     */
    fun uploadPhoto(activity: ParseObject, trackPhoto: CCTrackPhoto): ParseObject {
        parseUserWrapper.getCurrentUser() ?: throw ParseUnauthenticatedErrorParse(null)

        val image: Bitmap = parseMediaHandler.loadPhoto(trackPhoto.image) ?: throw ParseMediaNotFoundErrorParse()
        val media: ParseObject = parseMapper.toMediaObject(trackPhoto, activity.getInt("timezone"), activity)
        val mediaData = savePhotoFile(media, image)
        // Frees the pixel memory once the encoded file is saved; the bitmap must not be used after
        // this.
        image.recycle()

        try {
            media.put("createdBy", parseUserWrapper.getCurrentUser())
            media.put("mediaData", mediaData)
            media.save()
        } catch (e: ParseException) {
            throw ParseMediaRecordSaveErrorParse(e.message)
        }
        return media
    }

    /**
     * Names the file from the media's takenAt as year_month_day_hour_minute_second.jpg in UTC, so
     * the name does not depend on the device's zone. A missing or non-Date takenAt makes the cast
     * throw, and only ParseException is mapped here.
     */
    private fun savePhotoFile(media: ParseObject, mediaData: Bitmap): ParseFile {
        val dateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val photoFileName = dateFormat.format(media["takenAt"] as Date) + ".jpg"
        var fileData: ParseFile
        try {
            fileData = parseMediaHandler.encodeToParseFile(photoFileName, mediaData)
            fileData.save()
        } catch (e: ParseException) {
            throw ParseMediaDataErrorParse(e.message)
        }
        // Uses the same saved-file check as uploadActivityData.
        if (fileData.isDirty || fileData.url == null) {
            throw ParseMediaDataNotSaved()
        }
        return fileData
    }
}
