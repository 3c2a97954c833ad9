/*
 * Supplies the sections screen with section lists for either a stored track or the track being
 * recorded, and a non-null track id picks the stored-track mode for the whole lifetime. In that
 * mode the track and its locations are read from local storage at construction, and any
 * straight-distance section sends the track through reprocessing. In live mode the recorder's
 * section stream is debounced and turned into items. Distance and time analyses run only when
 * requested, posting Loading and then Success into their LiveData. Every subscription is added to
 * one CompositeDisposable that is cleared when the ViewModel is cleared.
 */
package com.telrivik.skitracks.ui.analysis.sections

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.scheduling.SchedulerProvider
import com.telrivik.skitracks.analysis.TrackReprocessor
import com.telrivik.skitracks.analysis.sections.AnalysisSectionItem
import com.telrivik.skitracks.analysis.sections.DistanceSectionAnalysis
import com.telrivik.skitracks.analysis.sections.TimeSectionAnalysis
import com.telrivik.skitracks.dataobjects.ActivityType
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.Clock
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber
import java.util.concurrent.TimeUnit

class SectionsViewModel(
    private val historyTrackId: Int?,
    private val schedulerProvider: SchedulerProvider,
    private val activityRecorder: RecordingController,
    private val localTrackStorage: LocalTrackStorage,
    private val activityReprocessor: TrackReprocessor,
    private val distanceSectionAnalysis: DistanceSectionAnalysis,
    private val timeSectionAnalysis: TimeSectionAnalysis
) : ViewModel() {
    /**
     * Holds every subscription made here, including the recorder streams in live mode, so
     * onCleared can stop them all at once.
     */
    private val disposables = CompositeDisposable()

    val isHistory: Boolean
        get() = historyTrackId != null

    val distanceSections = MutableLiveData<List<AnalysisSectionItem>>()
    val timeSections = MutableLiveData<TimeState>()
    val distanceState = MutableLiveData<DistanceSectionsState>()
    val recalculateState = MutableLiveData<RecalculateState>()

    /**
     * Null in live mode, where code falls back to activityRecorder.currentTrack. In history mode
     * it is set in loadSections and then replaced by whatever reprocess returns.
     */
    private var track: CCTrack? = null

    init {
        loadSections()

        // Live mode only: when recording stops, time and distance results reset to Idle so the
        // screen asks for a fresh analysis; distanceSections keeps its last list.
        if (!isHistory) {
            activityRecorder.stateSubject
                .subscribeBy(
                    onNext = {
                        if (it == RecordingState.STOPPED) {
                            timeSections.postValue(TimeState.Idle)
                            distanceState.postValue(DistanceSectionsState.Idle)
                        }
                    }
                )
                .addTo(disposables)
        }
    }

    private fun loadSections() {
        if (isHistory) {
            // Both !! throw if the id has no stored track. Locations are attached to the segment
            // before its sections are read below.
            track = localTrackStorage.getTrackById(historyTrackId!!)!!.apply {
                trackSegment.setLocations(localTrackStorage.getTrackLocations(this).toMutableList())
            }

            val sections = track!!.trackSegment.sections
            // Any section flagged as straight distance triggers a reprocess of the whole track
            val sectionsUpdated = sections.any { it.metrics.isStraightDistance }

            if (sectionsUpdated) {
                // The reprocessed result is posted to recalculateState, not distanceSections, so
                // the screen must observe both.
                recalculateSections(true)
            } else {
                distanceSections.postValue(sections.toItems(track!!.activity))
            }
        } else {
            activityRecorder.sectionsObservable
                .debounce(1, TimeUnit.SECONDS, schedulerProvider.computation())
                .map { ArrayList(it.toItems(activityRecorder.currentTrack.activity)) }
                .observeOn(schedulerProvider.computation())
                .subscribeBy(
                    onError = { Timber.e(it, "Failed to observe sections") },
                    onNext = { distanceSections.postValue(it) }
                )
                .addTo(disposables)
        }
    }

    fun loadDistanceSections() {
        // A stored track cannot change, so a finished result is reused; a live track keeps
        // growing, so every call analyzes again.
        if (isHistory && distanceState.value is DistanceSectionsState.Success) return
        
        // Live tracks end at startDate plus the elapsed time since now; history tracks pass
        // trimmedFinish, as in loadTimeSections.
        distanceSectionAnalysis.analyzeByDistance(
            track ?: activityRecorder.currentTrack,
            track?.trimmedFinish ?: activityRecorder.currentTrack.startDate + activityRecorder.getElapsedSince(Clock.getClock().now)
        )
            .observeOn(schedulerProvider.computation())
            .doOnSubscribe { distanceState.postValue(DistanceSectionsState.Loading) }
            .subscribeBy(
                onError = { Timber.e(it, "Failed to analyze distance sections"); distanceState.postValue(DistanceSectionsState.Idle) },
                onSuccess = it@{ distanceState.postValue(DistanceSectionsState.Success(it)) }
            )
            .addTo(disposables)


    }

    fun loadTimeSections() {
        // Same reuse rule as loadDistanceSections: only a stored track with a Success result skips
        // the analysis.
        if (isHistory && timeSections.value is TimeState.Success) return
        
        timeSectionAnalysis.analyzeByTime(
            track ?: activityRecorder.currentTrack,
            track?.trimmedFinish ?: activityRecorder.currentTrack.startDate + activityRecorder.getElapsedSince(Clock.getClock().now)
        )
            .doOnSubscribe { timeSections.postValue(TimeState.Loading) }
            .observeOn(schedulerProvider.computation())
            .subscribeBy(
                onError = { Timber.e(it, "Failed to analyze time sections") },
                onSuccess = it@{ timeSections.postValue(TimeState.Success(it)) }
            )
            .addTo(disposables)
    }

    /**
     * The timezone comes from the loaded track, or from the live track when none is loaded. The
     * activity type is passed separately by the caller.
     */
    private fun List<CCTrackSection>.toItems(activityType: ActivityType): List<AnalysisSectionItem> {
        val track = track ?: activityRecorder.currentTrack
        return map { AnalysisSectionItem(it, activityType, track.tz) }
    }

    /**
     * Throws at once in live mode because track is null. The first reprocess argument is
     * applyLowSpeeds and the second is its negation.
     */
    fun recalculateSections(applyLowSpeeds: Boolean = false) {
        val track = track ?: throw IllegalStateException("Can only recalculate sections on history tracks")

        // Reprocessing runs inside fromCallable, so any exception it throws reaches onError and
        // posts Error instead of escaping.
        Single.fromCallable {
            activityReprocessor.reprocess(
                track,
                applyLowSpeeds,
                !applyLowSpeeds
            ).apply { this@SectionsViewModel.track = this }.trackSegment.sections
        }.map { it.toItems(track.activity) }
            .doOnSubscribe { recalculateState.postValue(RecalculateState.Loading) }
            .observeOn(schedulerProvider.computation())
            .subscribeBy(
                onError = { Timber.e(it, "Failed to recalculate sections"); recalculateState.postValue(RecalculateState.Error) },
                onSuccess = { recalculateState.postValue(RecalculateState.Success(it)) }
            )
            .addTo(disposables)
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes every subscription but leaves the container reusable, unlike dispose.
        disposables.clear()
    }

    enum class SectionType {
        ASCENTDESCENT,
        DISTANCE,
        TIME
    }

    /**
     * Idle is the state after a recording stops or an analysis fails; Success carries the computed items.
     */
    sealed class DistanceSectionsState {
        object Idle : DistanceSectionsState()
        object Loading : DistanceSectionsState()
        data class Success(val sections: List<AnalysisSectionItem>) : DistanceSectionsState()
    }

    sealed class TimeState {
        object Idle : TimeState()
        object Loading : TimeState()
        data class Success(val sections: List<AnalysisSectionItem>) : TimeState()
    }

    /**
     * Has no idle value: the first value ever posted is Loading, when a recalculation is
     * subscribed.
     */
    sealed class RecalculateState {
        object Loading : RecalculateState()
        object Error : RecalculateState()
        data class Success(val sections: List<AnalysisSectionItem>) : RecalculateState()
    }

    class SectionsViewModelFactory(
        private val historyTrackId: Int?,
        private val schedulerProvider: SchedulerProvider,
        private val activityRecorder: RecordingController,
        private val localTrackStorage: LocalTrackStorage,
        private val activityReprocessor: TrackReprocessor,
        private val distanceSectionAnalysis: DistanceSectionAnalysis,
        private val timeSectionAnalysis: TimeSectionAnalysis
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a SectionsViewModel whatever modelClass asks for, so the unchecked cast
         * only holds when the caller requests this class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            SectionsViewModel(
                historyTrackId,
                schedulerProvider,
                activityRecorder,
                localTrackStorage,
                activityReprocessor,
                distanceSectionAnalysis,
                timeSectionAnalysis
            ) as T
    }
}
