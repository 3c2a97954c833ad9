/*
 * Exposes recording state, the latest location and whether the current track is alpine as LiveData
 * for the recording screen. Recording state comes from the recorder's state subject. Locations
 * come from the location source, sampled down to at most one per 16 ms. The alpine flag is read
 * from the current track at creation, then taken from whatever track stream bindTrackUpdates is
 * given. toggleRecording maps the current recorder state to a start or a pause.
 */
package com.telrivik.skitracks.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.reactivex.rxkotlin.plusAssign
import com.telrivik.skitracks.extensions.setIfChanged
import com.telrivik.skitracks.extensions.toLiveData
import com.telrivik.skitracks.viewmodel.BaseViewModel
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.recording.location.LocationSourceManager
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RecordingViewModel(
    private val locationGenerator: LocationSourceManager,
    private val activityRecorder: RecordingController
) : BaseViewModel() {
    val recordingState = MutableLiveData<RecordingState>()

    val lastLocation = MutableLiveData<CCTrackLocation>()

    val alpine = MutableLiveData<Boolean>()

    init {
        // postValue sets the value later on the main thread rather than at once, unlike the other
        // fields here.
        alpine.postValue(activityRecorder.currentTrack.activity.isAlpine())

        disposables += activityRecorder.stateSubject
            .subscribe {
                recordingState.value = it
            }

        // Seeds lastLocation right away so observers have a position before the first sampled
        // location arrives.
        locationGenerator.lastLocation?.let { lastLocation.value = it }

        // sample keeps only the newest location in each 16 ms window on the computation scheduler
        // and drops the rest.
        disposables += locationGenerator.locations
                .sample(16, TimeUnit.MILLISECONDS, Schedulers.computation())
                .toLiveData(lastLocation)
    }

    fun bindTrackUpdates(observable: Observable<CCTrack>) {
        // Each call adds another subscription to disposables, so binding twice means each track is
        // handled twice.
        disposables += observable.subscribe {
            alpine.setIfChanged(it.activity.isAlpine())
        }
    }

    /**
     * Reads the source directly, so the result can be newer than the sampled lastLocation.
     */
    fun getCurrentLocation(): CCTrackLocation? = locationGenerator.lastLocation
    fun isLocationAvailable(): Boolean = locationGenerator.isRunning

    fun toggleRecording() {
        // RECORDING pauses; STOPPED and PAUSED start (or resume) recording.
        when (activityRecorder.stateSubject.value) {
            RecordingState.RECORDING -> activityRecorder.pauseRecording()
            RecordingState.STOPPED -> activityRecorder.startRecording()
            else -> activityRecorder.startRecording()
        }
    }

    fun getCurrentTrackId(): Int = activityRecorder.currentTrack.id

    class ViewModelFactory(
        private val locationGenerator: LocationSourceManager,
        private val activityRecorder: RecordingController
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RecordingViewModel(locationGenerator, activityRecorder) as T
        }
    }
}
