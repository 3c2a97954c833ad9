package com.telrivik.skitracks.importexport.sync

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackMetrics
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.CCTrackSegment

/**
 * Local persistence used by sync tasks and the recorder.
 */
interface LocalTrackStorage {
    /**
     * Sync passes true here so that hidden tracks are included. This lets a hidden track that has
     * an objectId still be matched with its remote.
     */
    fun getHistoryTracks(includingHidden: Boolean): List<CCTrack>
    fun getTrackById(trackId: Int): CCTrack?

    fun saveTrackLocation(track: CCTrack, saveLocation: CCTrackLocation): CCTrackLocation
    fun saveTrackLocations(locations: List<CCTrackLocation>, segment: CCTrackSegment)
    fun getTrackLocations(track: CCTrack): List<CCTrackLocation>
    fun getTrackLocationsForSegment(segmentIndex: Int): List<CCTrackLocation>

    fun getTrackSegmentCount(forTrack: CCTrack): Int

    fun saveTrackMetrics(metrics: CCTrackMetrics)
    fun createTrackMetrics(trackMetrics: CCTrackMetrics): CCTrackMetrics

    /** Sets visible = 0; the row stays. */
    fun hideTrack(track: CCTrack)
    /** Flags the track as finished, so it is listed in history and no longer the recording. */
    fun finishTrack(track: CCTrack)
    fun saveTrackPhotos(photos: List<CCTrackPhoto>)
    fun saveTrackPhoto(track: CCTrack, photo: CCTrackPhoto): CCTrackPhoto
    fun saveTrackPhotoData(trackPhoto: CCTrackPhoto)
    fun getTrackPhotos(localTrack: CCTrack): List<CCTrackPhoto>
    fun getTrackPhotoThumbnails(): List<CCTrackPhoto>
    fun getAllTrackPhotosForTrack(trackId: Int): List<CCTrackPhoto>
    /**
     * Returns a non-null track, so the photo is expected to belong to a stored track.
     */
    fun getPhotoTrack(photo: CCTrackPhoto): CCTrack

    fun importTrack(importedTrack: CCTrack): CCTrack

    fun insertTrack(track: CCTrack): CCTrack
    /**
     * Another track not yet flagged as finished, or null when the database has none.
     */
    fun findOtherRecordingTrack(currentRecording: CCTrack): CCTrack?

    fun getCurrentRecordingTrack(): CCTrack?
    fun replaceCurrentRecordingTrack(currentRecordingTrack: CCTrack): CCTrack

    fun saveTrackSections(trackSections: List<CCTrackSection>)
    /** Saves the track row. */
    fun updateTrack(track: CCTrack)

    /** Removes the track with its segments, locations, sections, metrics and photo rows. */
    fun deleteTrack(track: CCTrack)

}
