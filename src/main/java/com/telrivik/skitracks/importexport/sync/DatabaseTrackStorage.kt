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
        get() = (CoreApplication.getAppContext() as SkiTracksApplication).databaseHandler

    override fun deleteTrack(track: CCTrack) {
        // This delegates to updateTrack, not to a delete call.
        databaseHandler.updateTrack(track)
    }

    override fun getCurrentRecordingTrack(): CCTrack? {
        return databaseHandler.findUnflaggedTrack()
    }

    override fun startTrack(currentRecording: CCTrack): CCTrack? {
        return databaseHandler.findOtherTrack(currentRecording)
    }

    override fun getTrackPhotos(localTrack: CCTrack): List<CCTrackPhoto> {
        return databaseHandler.getAllTrackPhotosForTrack(localTrack)
    }

    override fun insertTrack(track: CCTrack): CCTrack {
        databaseHandler.insert(track)
        return track
    }

    override fun getTrackSegmentCount(forTrack: CCTrack): Int {
        // The count is whatever insertSegment returns for the track.
        return databaseHandler.insertSegment(forTrack)
    }

    override fun updateTrack(track: CCTrack) {
        // This calls the database's hideTrack, not an update.
        databaseHandler.hideTrack(track)
    }

    override fun hideTrack(track: CCTrack) {
        // A flag value of true marks the track as hidden.
        databaseHandler.setTrackFlag(track, true)
    }

    override fun importTrack(importedTrack: CCTrack): CCTrack {
        // insertHiddenTrack's return value is stored as the track's segment, and the same instance
        // is returned.
        importedTrack.trackSegment = databaseHandler.insertHiddenTrack(importedTrack)
        return importedTrack
    }

    override fun getHistoryTracks(includingHidden: Boolean): List<CCTrack> {
        return databaseHandler.getHistoryTracks(includingHidden)
    }

    override fun createTrackMetrics(trackMetrics: CCTrackMetrics): CCTrackMetrics {
        // insertMetricsRow's return value is written into trackId on the object that was passed
        // in.
        trackMetrics.trackId = databaseHandler.insertMetricsRow(trackMetrics)
        return trackMetrics
    }

    override fun getTrackById(trackId: Int): CCTrack? {
        return databaseHandler.findTrackById(trackId)
    }

    override fun getPhotoTrack(photo: CCTrackPhoto): CCTrack {
        return databaseHandler.getTrackPhotoTrack(photo)
    }

    override fun replaceCurrentRecordingTrack(currentRecordingTrack: CCTrack): CCTrack {
        databaseHandler.replaceStoredTrack(currentRecordingTrack)
        return currentRecordingTrack
    }

    override fun getTrackLocations(track: CCTrack): List<CCTrackLocation> {
        // Locations are read through the track's segment, so trackSegment must already be set.
        return databaseHandler.getTrackLocationsForSegment(track.trackSegment).toMutableList()
    }

    override fun getTrackLocationsForSegment(segmentId: Int): List<CCTrackLocation> {
        return databaseHandler.getTrackLocationsForSegment(segmentId).toMutableList()
    }

    override fun saveTrackSections(trackSections: List<CCTrackSection>) {
        databaseHandler.saveSections(trackSections)
    }

    override fun saveTrackLocation(track: CCTrack, trackLocation: CCTrackLocation): CCTrackLocation {
        // The segment index is written onto the location before insertion. insertLocation's return
        // value is then stored in altitude.
        trackLocation.segmentId = track.trackSegment.index
        trackLocation.altitude = databaseHandler.insertLocation(trackLocation)
        return trackLocation
    }

    override fun saveTrackPhotoData(trackPhoto: CCTrackPhoto) {
        // Only the image field is set from the photo manager; nothing is written to the database
        // here.
        trackPhoto.image = TrackPhotoManager.getInstance().getPhotoId(trackPhoto)
    }

    override fun getAllTrackPhotosForTrack(trackId: Int): List<CCTrackPhoto> {
        return databaseHandler.getAllTrackPhotosForTrack(trackId)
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
        databaseHandler.createNewTrackPhoto(track, photo)
        return photo
    }

    override fun getTrackPhotoThumbnails(): List<CCTrackPhoto> {
        // Reads the handler's property instead of calling a query method with arguments.
        return databaseHandler.allTrackPhotoThumbnails
    }
}
