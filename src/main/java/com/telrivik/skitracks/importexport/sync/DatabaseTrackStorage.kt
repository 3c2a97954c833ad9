package com.telrivik.skitracks.importexport.sync

import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackMetrics
import com.telrivik.skitracks.dataobjects.CCTrackPhoto
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.CCTrackSegment
import com.telrivik.skitracks.database.TrackDatabase
import com.telrivik.skitracks.database.TrackPhotoManager

class DatabaseTrackStorage: LocalTrackStorage {

    /**
     * This is read from the application on every access, not cached, so each call uses the handler
     * the application holds at that moment.
     */
    private val databaseHandler: TrackDatabase
        get() = (CoreApplication.getAppContext() as SkiTracksApplication).dataStore

    override fun deleteTrack(track: CCTrack) {
        databaseHandler.deleteTrack(track)
    }

    override fun getCurrentRecordingTrack(): CCTrack? {
        return databaseHandler.findUnflaggedTrack()
    }

    override fun findOtherRecordingTrack(currentRecording: CCTrack): CCTrack? {
        return databaseHandler.findOtherTrack(currentRecording)
    }

    override fun getTrackPhotos(localTrack: CCTrack): List<CCTrackPhoto> {
        return databaseHandler.loadPhotosForTrack(localTrack)
    }

    override fun insertTrack(track: CCTrack): CCTrack {
        databaseHandler.insertTrack(track)
        return track
    }

    override fun getTrackSegmentCount(forTrack: CCTrack): Int {
        // Inserts a new segment row for the track and returns its id, the key its locations and
        // sections are stored under.
        return databaseHandler.insertSegment(forTrack)
    }

    override fun updateTrack(track: CCTrack) {
        databaseHandler.updateTrack(track)
    }

    override fun hideTrack(track: CCTrack) {
        databaseHandler.hideTrack(track)
    }

    override fun finishTrack(track: CCTrack) {
        databaseHandler.setTrackFlag(track, true)
    }

    override fun importTrack(importedTrack: CCTrack): CCTrack {
        // insertHiddenTrack writes the row as finished (listed) and returns its id.
        importedTrack.id = databaseHandler.insertHiddenTrack(importedTrack)
        return importedTrack
    }

    override fun getHistoryTracks(includingHidden: Boolean): List<CCTrack> {
        return databaseHandler.loadTracks(includingHidden)
    }

    override fun createTrackMetrics(trackMetrics: CCTrackMetrics): CCTrackMetrics {
        // The caller sets trackId; the new row id is written into id.
        trackMetrics.id = databaseHandler.insertMetricsRow(trackMetrics)
        return trackMetrics
    }

    override fun getTrackById(trackId: Int): CCTrack? {
        return databaseHandler.findTrackById(trackId)
    }

    override fun getPhotoTrack(photo: CCTrackPhoto): CCTrack {
        // A photo of the all-photos gallery holds only its id and thumbnail: the viewer's Save and
        // Share read its track, time and place, so these are loaded first
        databaseHandler.loadPhotoDetails(photo)
        return databaseHandler.findTrackForPhoto(photo)
    }

    override fun replaceCurrentRecordingTrack(currentRecordingTrack: CCTrack): CCTrack {
        databaseHandler.replaceSections(currentRecordingTrack)
        return currentRecordingTrack
    }

    override fun getTrackLocations(track: CCTrack): List<CCTrackLocation> {
        // Locations are read through the track's segment, so trackSegment must already be set.
        return databaseHandler.loadSegmentLocations(track.trackSegment).toMutableList()
    }

    override fun getTrackLocationsForSegment(segmentId: Int): List<CCTrackLocation> {
        return databaseHandler.loadLocations(segmentId).toMutableList()
    }

    override fun saveTrackSections(trackSections: List<CCTrackSection>) {
        databaseHandler.saveSections(trackSections)
    }

    override fun saveTrackLocation(track: CCTrack, trackLocation: CCTrackLocation): CCTrackLocation {
        // The segment id is written onto the location before insertion; the new row id goes into
        // id.
        trackLocation.segmentId = track.trackSegment.index
        trackLocation.id = databaseHandler.insertLocation(trackLocation)
        return trackLocation
    }

    override fun saveTrackPhotoData(trackPhoto: CCTrackPhoto) {
        // Inserts the photo row (trackID set by the caller); the new row id goes into id.
        trackPhoto.id = TrackPhotoManager.getInstance().getPhotoId(trackPhoto)
    }

    override fun getAllTrackPhotosForTrack(trackId: Int): List<CCTrackPhoto> {
        return databaseHandler.loadPhotos(trackId)
    }

    override fun saveTrackLocations(locations: List<CCTrackLocation>, trackSegment: CCTrackSegment) {
        databaseHandler.saveLocations(locations, trackSegment)
    }

    override fun saveTrackMetrics(metrics: CCTrackMetrics) {
        databaseHandler.updateMetrics(metrics)
    }

    override fun saveTrackPhotos(photos: List<CCTrackPhoto>) {
        databaseHandler.updatePhotos(photos)
    }

    override fun saveTrackPhoto(track: CCTrack, photo: CCTrackPhoto): CCTrackPhoto {
        databaseHandler.addPhotoToTrack(track, photo)
        return photo
    }

    override fun getTrackPhotoThumbnails(): List<CCTrackPhoto> {
        return databaseHandler.loadThumbnailPhotos()
    }
}
