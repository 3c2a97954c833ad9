package com.telrivik.skitracks.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrivik.skitracks.common.extensions.plusAssign
import com.telrivik.skitracks.common.extensions.setIfChanged
import com.telrivik.skitracks.common.extensions.toLiveData
import com.telrivik.skitracks.viewmodel.BaseViewModel
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.recording.location.LocationSourceManager
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Exposes recording state, the latest location and whether recording is allowed for the current
 * activity type.
 */
class RecordingViewModel(
    private val locationGenerator: LocationSourceManager,
    private val activityRecorder: RecordingController
) : BaseViewModel() {
    val recordingState = MutableLiveData<RecordingState>()

    val lastLocation = MutableLiveData<CCTrackLocation>()

    val recordingEnabled = MutableLiveData<Boolean>()

    init {
        // postValue, unlike value, can be called from any thread; the value is applied later on
        // the main thread.
        recordingEnabled.postValue(activityRecorder.currentRecordingTrack.getActivity().requiresLift())

        disposables += activityRecorder.recordingState
            .subscribe {
                recordingState.value = it
            }

        // Seeds the last known fix so observers are not left empty until the first update.
        locationGenerator.getLastLocation()?.let { lastLocation.value = it }

        disposables += toLiveData(
            locationGenerator.locations
                .sample(16, TimeUnit.MILLISECONDS, Schedulers.computation()),
            lastLocation
        )
    }

    /**
     * Follows later track changes so the recording flag tracks the activity type; every call adds
     * one more subscription.
     */
    fun bindTrackUpdates(observable: Observable<CCTrack>) {
        disposables += observable.subscribe {
            recordingEnabled.setIfChanged(it.getActivity().requiresLift())
        }
    }

    fun getCurrentLocation(): CCTrackLocation? = locationGenerator.getLastLocation()
    fun isLocationAvailable(): Boolean = locationGenerator.isRunning()

    fun toggleRecording() {
        // Only RECORDING stops recording; STOPPED and every other state call pauseRecording.
        when (activityRecorder.recordingState.value) {
            RecordingState.RECORDING -> activityRecorder.stopRecording()
            RecordingState.STOPPED -> activityRecorder.pauseRecording()
            else -> activityRecorder.pauseRecording()
        }
    }

    fun getCurrentTrackId(): Int = activityRecorder.currentRecordingTrack.getId()

    class ViewModelFactory(
        private val locationGenerator: LocationSourceManager,
        private val activityRecorder: RecordingController
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RecordingViewModel(locationGenerator, activityRecorder) as T
        }
    }
}
