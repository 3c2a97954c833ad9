/*
 * Backs the main screen by exposing the recorder's current track, its name and the signed-in user
 * as observable state. A BehaviorSubject seeded with the current track is the single stream of
 * track changes. Recording state changes and one activity result push the recorder's current track
 * into it, and its subscriber keeps trackName in step. The other methods pass recording, sign-out,
 * photo and import actions on to the injected services.
 */
package com.telrivik.skitracks.ui.main

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.reactivex.rxkotlin.plusAssign
import com.telrivik.skitracks.extensions.setIfChanged
import com.telrivik.skitracks.viewmodel.BaseViewModel
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.database.TrackPhotoManager
import com.telrivik.skitracks.importexport.skiz.SkizTrackImporter
import com.telrivik.skitracks.onboarding.UserProfile
import com.telrivik.skitracks.onboarding.UserService
import com.telrivik.skitracks.recording.RecordingController
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.io.File

class MainViewModel(
    private val photoManager: TrackPhotoManager,
    private val userService: UserService,
    private val activityRecorder: RecordingController,
    private val memorySkizImporter: SkizTrackImporter
) : BaseViewModel() {
    val trackName = MutableLiveData<String>()
    /**
     * As a BehaviorSubject, it hands its latest track to each new subscriber at once, including
     * the trackName subscription below and any caller of trackDetailsUpdatedObservable.
     */
    private val currentTrackSubject = BehaviorSubject.createDefault<CCTrack>(activityRecorder.currentTrack)

    val trackDetailsUpdatedObservable: Observable<CCTrack> = currentTrackSubject

    val onboardingState = MutableLiveData<UserProfile>()

    init {
        trackName.value = activityRecorder.currentTrack.name

        // The emitted state itself is ignored; each emission re-reads currentTrack and pushes that
        // track into the subject.
        disposables += activityRecorder.stateSubject
            .subscribe {
                currentTrackSubject.onNext(activityRecorder.currentTrack)
            }

        disposables += trackDetailsUpdatedObservable.subscribe {
            trackName.setIfChanged(it.name)
        }

        onboardingState.value = userService.getCurrentUser()
    }

    fun clearRecording() = activityRecorder.clearRecording()

    fun saveRecording() = activityRecorder.saveRecording()

    fun signOut() {
        userService.logOut()
        // Setting null clears the user for onboardingState observers.
        onboardingState.value = null
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // request codes of the activities started for a result
        when (requestCode) {
            // Data is forwarded only on RESULT_OK; the other two codes act whatever the result
            // code is, and unknown codes are ignored.
            432 -> {
                if (resultCode == Activity.RESULT_OK) {
                    photoManager.onPhotoTaken(data)
                }
            }
            124 -> {
                // The refresh must come before the push so that subscribers receive the refreshed
                // track.
                activityRecorder.refreshCurrentTrack()
                currentTrackSubject.onNext(activityRecorder.currentTrack)
            }
            143 -> {
                onboardingState.value = userService.getCurrentUser()
            }
        }
    }

    fun importTrack(filePath: String) {
        val importedTrack = memorySkizImporter.importFile(File(filePath))
        Timber.d("Imported track: $importedTrack")
        // Only the imported track's metadata is copied onto the recorder's track; this method does
        // not push anything to currentTrackSubject.
        activityRecorder.copyTrackMetadata(importedTrack)
    }

    class ViewModelFactory(
        private val photoManager: TrackPhotoManager,
        private val userService: UserService,
        private val activityRecorder: RecordingController,
        private val memorySkizImporter: SkizTrackImporter
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a MainViewModel is always built, so the unchecked cast holds
         * only when MainViewModel is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(photoManager, userService, activityRecorder, memorySkizImporter) as T
        }
    }
}
