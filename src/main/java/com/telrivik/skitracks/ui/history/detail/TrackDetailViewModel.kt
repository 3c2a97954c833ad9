/*
 * Builds the data for the detail screen of one stored track. On creation it loads the track and
 * its locations from LocalTrackStorage, computes metrics, and publishes locations, trim markers,
 * altitude range and the auto-trim flag through LiveData. updateTrack republishes all of these
 * from a changed track. getTrackLength gives the base class the track duration. The nested factory
 * passes the constructor arguments through unchanged.
 */
package com.telrivik.skitracks.ui.history.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.extensions.setIfChanged
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.settings.SettingsManager
import com.telrivik.skitracks.ui.main.track.statistics.BaseTrackViewModel
import com.telrivik.skitracks.utils.common.filterLocations

class TrackDetailViewModel(settingsManager: SettingsManager, trackId: Int, private val localTrackStorage: LocalTrackStorage) : BaseTrackViewModel(settingsManager) {

    val startMarkerData = MutableLiveData<Pair<Int, Double>>()
    val endMarkerData = MutableLiveData<Pair<Int, Double>>()
    val autoTrimEnabled = MutableLiveData<Boolean>()
    val altitudeRange = MutableLiveData<Double>()

    private lateinit var track: CCTrack

    init {
        // The double-bang makes construction throw if no track with trackId is stored.
        track = localTrackStorage.getTrackById(trackId)!!
        // The locations are loaded into the segment before trackMetrics is read on the next line,
        // so the metrics are taken from a segment that already holds them.
        track.trackSegment.setLocations(localTrackStorage.getTrackLocations(track).toList())
        val metrics = track.trackMetrics
        this.metrics = metrics
        updateMetrics(track.activity.isAutoTrimEnabled(), metrics)

        // For example, a maximum altitude of 1800 and a minimum of 1200 publish a range of 600.
        altitudeRange.value = metrics.maxAltitude - metrics.minAltitude

        locations.value = track.locations
        // The start marker is paired with trimmedStart and the end marker with trimmedFinish;
        // updateTrack keeps the same pairing.
        startMarkerData.value = Pair(track.tz, track.trimmedStart)
        endMarkerData.value = Pair(track.tz, track.trimmedFinish)
        autoTrimEnabled.value = track.activity.isAutoTrimEnabled()
    }

    /**
     * updates any view that receives updates, simply set the values you would like to be updated.
     */
    fun updateTrack(updateTrack: CCTrack) {
        track = updateTrack
        // The flag is read from the new track's activity, so it follows any change made to the
        // activity since init.
        autoTrimEnabled.setIfChanged(track.activity.isAutoTrimEnabled())
        this.metrics = updateTrack.trackMetrics
        updateMetrics(track.activity.isAutoTrimEnabled(), metrics!!)
        val localTrackLocations = localTrackStorage.getTrackLocations(track)
        // Unlike init, which publishes track.locations as they are, this reloads the locations
        // from storage and keeps only those between trimmedStart and trimmedFinish.
        locations.value = localTrackLocations.filterLocations(
            track.trimmedStart,
            track.trimmedFinish
        )
        duration.value = track.duration
        startMarkerData.value = Pair(track.tz, track.trimmedStart)
        endMarkerData.value = Pair(track.tz, track.trimmedFinish)
        altitudeRange.value = updateTrack.trackMetrics.maxAltitude - updateTrack.trackMetrics.minAltitude
    }

    override fun getTrackLength(): Double {
        return track.duration
    }

    class TrackDetailViewModelFactory(private val settingsManager: SettingsManager, private val trackId: Int,
                                      private val localTrackStorage: LocalTrackStorage) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory ignores modelClass and builds a TrackDetailViewModel for every request.
            return TrackDetailViewModel(settingsManager, trackId, localTrackStorage) as T
        }
    }
}
