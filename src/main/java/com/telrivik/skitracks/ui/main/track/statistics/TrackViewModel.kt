/*
 * Feeds the shared statistics LiveData from a running recording, combining three
 * RecordingController and LocationSourceManager streams. Metric snapshots, throttled to the latest
 * one per 300 ms window, are stored and passed through updateMetrics. A switch to STOPPED clears
 * duration, statistics and locations. Location emissions while recording re-read the current
 * track's points within the start-to-now window. All subscriptions go into disposables, and
 * instances are created through TrackViewModelFactory.
 */
package com.telrivik.skitracks.ui.main.track.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.dataobjects.CCTrackMetrics
import com.telrivik.skitracks.extensions.addTo
import com.telrivik.skitracks.recording.Clock
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.recording.location.LocationSourceManager
import com.telrivik.skitracks.settings.SettingsManager
import com.telrivik.skitracks.utils.common.filterLocations

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class TrackViewModel(settingsManager: SettingsManager, activityRecorder: RecordingController , locationGenerator: LocationSourceManager) : BaseTrackViewModel(settingsManager) {

    private val recorder = activityRecorder

    /**
     * create ignores modelClass and always builds a TrackViewModel. The cast is unchecked, hence
     * the suppression.
     */
    class TrackViewModelFactory(private val settingsManager: SettingsManager, private val activityRecorder: RecordingController , private val locationGenerator: LocationSourceManager) : ViewModelProvider.Factory {

        @Suppress("unchecked_cast")
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            return TrackViewModel(settingsManager, activityRecorder, locationGenerator) as T
        }
    }

    /**
     * Track length here is the recorder's elapsed time up to the clock's current instant.
     */
    override fun getTrackLength() : Double {
        return recorder.getElapsedSince(Clock.getClock().now)
    }

    var isRecordingActive: Boolean = false


    init {

        // Duration is posted once at construction and otherwise only reset to 0.0 on stop.
        duration.postValue(recorder.getElapsedSince(Clock.getClock().now))
        // throttleLast runs the subscriber on the computation scheduler. This works because
        // updateMetrics only uses postValue.
        disposables.addTo(recorder.metricsObservable.throttleLast(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe { metrics ->

                    this.metrics = metrics

                    // The flag is read fresh on each emission rather than taken from the stored
                    // alpine field.
                    val alpine: Boolean = recorder.currentTrack.activity.isAlpine()
                    updateMetrics(alpine, metrics)

                })

        // Reset the displayed statistics once recording has stopped
        disposables.addTo(recorder.stateSubject.distinctUntilChanged()
                .filter { state -> (state == RecordingState.STOPPED) }
                .subscribe {

                        duration.postValue(0.0)

                        val alpine: Boolean = recorder.currentTrack.activity.isAlpine()

                        // The stored metrics field is not cleared here, so a later
                        // metricsMayHaveChanged would post the previous snapshot again.
                        updateMetrics(alpine, CCTrackMetrics())

                        locations.postValue(listOf())

                })

        // distinctUntilChanged lets only real state changes through, and any state other than
        // RECORDING clears the flag.
        disposables.addTo(recorder.stateSubject.distinctUntilChanged()
                .filter{ state -> (state != RecordingState.RECORDING) }
                .subscribe {

                    this.isRecordingActive = false

            })


        // The window runs from startDate to startDate plus elapsed time. For example, a start of
        // 1000 with 60 elapsed keeps points between 1000 and 1060, in whatever units those two
        // calls share.
        locations.postValue(recorder.currentTrack.trackSegment.copyLocations().filterLocations(recorder.currentTrack.startDate, recorder.currentTrack.startDate+recorder.getElapsedSince(Clock.getClock().now)))
        // Location updates only refresh the track while recording
        disposables.addTo(locationGenerator.locations.throttleLast(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .filter { recorder.stateSubject.value === RecordingState.RECORDING }
                    .map {
                        // The emitted location only triggers a refresh; the locations shown are
                        // re-read from the current track and filtered to the same window.
                        recorder.currentTrack.trackSegment.copyLocations().filterLocations(recorder.currentTrack.startDate,
                                recorder.currentTrack.startDate + recorder.getElapsedSince(Clock.getClock().now))
                    }
                    .observeOn(Schedulers.computation())
                    .subscribe (this.locations::postValue))

    }
}
