/*
 * Runs the recording lifecycle for the current track. `init` loads or creates that track and
 * restores the stopwatch from settings. `initTrackState` then publishes PAUSED or STOPPED.
 * `startRecording`, `pauseRecording` and `finishRecording` move between states, start or stop the
 * location source, and manage the subscription. Each incoming location goes through
 * `TrackUpdater`, is stored, and is published as a snapshot on the metrics and sections subjects.
 * `pauseTracker` is written to settings by `saveClockState` after each change, and `init` reads it
 * back when the app restarts.
 */
package com.telrivik.skitracks.recording

import android.os.Parcel
import app.scheduling.SchedulerProvider
import app.util.millis
import app.util.seconds
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.R
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackMetrics
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.location.LocationSourceManager
import com.telrivik.skitracks.recording.replay.LocationReplayer
import com.telrivik.skitracks.settings.SettingsManager
import com.telrivik.skitracks.utils.TrackNamer
import com.telrivik.skitracks.utils.UserAgentProvider
import com.telrivik.skitracks.utils.common.filterLocations
import com.telrivik.skitracks.work.WorkScheduler
import com.parse.ParseUser
import timber.log.Timber
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar
import java.util.Date

class RecordingController(
        private val localTrackStorage: LocalTrackStorage,
        private val activityProcessor: TrackUpdater,
        private val schedulerProvider: SchedulerProvider,
        private val platformProvider: UserAgentProvider,
        private val trackSeasonNameProvider: TrackNamer,
        private val locationGenerator: LocationSourceManager,
        private val settingsManager: SettingsManager,
        private val workWrapper: WorkScheduler) {

    /**
     * Replaced by each `subscribeToLocations` call and disposed on pause and on finish.
     */
    private var locationSubscription: Disposable? = null

    /**
     * Set from the start instant in `startRecording` and cleared by `resetRecordingClock`;
     * `startTrack` uses it for the time-zone offset.
     */
    private var startTime: Long = 0

    /**
     * New subscribers receive the latest state. The initial value is STOPPED, but `initTrackState`
     * emits again during `init`.
     */
    val stateSubject: BehaviorSubject<RecordingState> = BehaviorSubject.createDefault(RecordingState.STOPPED)

    /**
     * Has no default value; its first value comes from `initTrackState` during `init`.
     */
    private val metricsSubject: BehaviorSubject<CCTrackMetrics> = BehaviorSubject.create()
    val metricsObservable: Observable<CCTrackMetrics> = metricsSubject

    private val sectionsSubject: BehaviorSubject<List<CCTrackSection>> = BehaviorSubject.create()
    val sectionsObservable: Observable<List<CCTrackSection>> = sectionsSubject

    /**
     * Assigned in `init`, so `pauseRecording` can use `!!` on it.
     */
    private var pauseTracker: ElapsedTimer? = null

    var currentTrack: CCTrack
        private set

    init {
        // Resumes a stored track that is still recording; otherwise a new track is inserted into
        // storage.
        val trackToRecord = localTrackStorage.getCurrentRecordingTrack()
        var track: CCTrack
        if (trackToRecord == null) {
            track = CCTrack.createNew()
            localTrackStorage.insertTrack(track)
        } else {
            track = trackToRecord
        }

        // A stored start becomes a `Date`; a missing start stays null and a missing duration
        // becomes 0.0.
        val startDate = settingsManager.stopwatchLastStart?.let { Date(it.toDouble().millis) }
        val stopwatchDuration = settingsManager.stopwatchLastDuration ?: 0.0

        pauseTracker = ElapsedTimer(stopwatchDuration, startDate)
        val initializedTrack = initTrackState(track)
        currentTrack = initializedTrack
    }

    private fun subscribeToLocations() {
        // Location handling runs on the io scheduler.
        val lis = this.locationGenerator.locations.observeOn(this.schedulerProvider.io())

        this.locationSubscription = lis.subscribeBy(onError = {
            Timber.e(it, "Failed to receive augmented location")
        }, onNext = {
            // While replaying, the recording clock follows the replayed timestamps
            if (this.locationGenerator.source is LocationReplayer) {
                this.rebaseClock(Date(it.timestamp.millis))
            }

            val augmentedLocation = this.activityProcessor.addLocation(this.currentTrack, it.toLocation(), true)
            if (augmentedLocation != null) {
                // A null result means the updater rejected the location, and it is neither saved
                // nor published.
                this.currentTrack = augmentedLocation
                val locations = this.currentTrack.trackSegment.locations
                this.localTrackStorage.saveTrackLocation(this.currentTrack, it)
                locations.add(it)

                // The metrics, sections and their metrics are copied so subscribers get a snapshot
                // that later updates do not change.
                val parcel = Parcel.obtain()
                // Writing the metrics, rewinding to position 0 and reading them back produces a
                // separate object; without the rewind the read would start at the end of the data.
                augmentedLocation.trackMetrics.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                this.metricsSubject.onNext(CCTrackMetrics.CREATOR.createFromParcel(parcel))
                parcel.recycle()

                val sections = augmentedLocation.trackSegment.sectionsLegacy
                // Each section's metrics are copied separately, because `copy` alone would share
                // the same metrics object.
                val clones = sections.map {
                    val clonedMetrics = it.metrics.copy()
                    val cloned = it.copy(metrics = clonedMetrics)
                    cloned
                }

                this.sectionsSubject.onNext(clones)
            }
        })
    }

    /**
     * Does nothing if there is no timer; `init` reads both values back, turning the stored start
     * into a `Date`.
     */
    private fun saveClockState() {
        this.pauseTracker?.let { timer ->
            this.settingsManager.stopwatchLastDuration = timer.elapsedSeconds
            this.settingsManager.stopwatchLastStart = timer.startTime?.time?.seconds
        }
    }

    fun refreshCurrentTrack() {
        // Requires a stored current track (`!!`). Fields come from storage, while metrics, segment
        // and id are kept from memory.
        val refreshedTrack = this.localTrackStorage.getCurrentRecordingTrack()!!.copy(
                trackMetrics = this.currentTrack.trackMetrics,
                trackSegment = this.currentTrack.trackSegment)
        refreshedTrack.id = this.currentTrack.id
        this.currentTrack = refreshedTrack
    }

    fun saveRecording() {
        this.finishRecording()
    }

    fun getElapsedSince(currentDate: Date): Double {
        // Returns 0.0 when there is no timer.
        return pauseTracker?.elapsedAt(currentDate) ?: 0.0
    }

    fun copyTrackMetadata(track: CCTrack) {
        this.currentTrack.name = track.name
        this.currentTrack.comment = track.comment
        this.currentTrack.activity = track.activity
        this.currentTrack.weatherConditions = track.weatherConditions
        this.currentTrack.snowConditions = track.snowConditions
        this.currentTrack.rating = track.rating
        this.currentTrack.tz = track.tz

        // The shared clock is set so that `now` starts at the given track's first location
        // timestamp and runs at real speed; `first()` throws if that track has no locations.
        val instance = Clock.getClock()
        val time = Date(track.trackSegment.locations.first().timestamp.millis)
        instance.copyFrom(Clock(Date(), time, 1.0))
        Timber.d("Current clock: " + instance)
        // The current track is saved before the given track's locations are replayed as the
        // location source.
        this.localTrackStorage.updateTrack(this.currentTrack)
        this.locationGenerator.useReplaySource(track.trackSegment.locations)
    }

    fun clearRecording() {
        // The track is saved with `visible = false`; `saveRecording` keeps it visible.
        this.finishRecording(true)
    }

    private fun finishRecording(stopped: Boolean = false) {
        // The location source and subscription stop before the clock is reset, so no location is
        // processed after finishing starts.
        this.locationGenerator.stop()
        this.locationSubscription?.dispose()

        this.resetRecordingClock()
        // Stores the reset timer's state, so the next launch does not resume an old stopwatch.
        this.saveClockState()

        this.currentTrack.visible = !stopped
        this.currentTrack.touch(true)

        this.localTrackStorage.finishTrack(this.currentTrack)
        this.localTrackStorage.updateTrack(this.currentTrack)
        this.localTrackStorage.saveTrackMetrics(this.currentTrack.trackMetrics)

        // An upload is queued only when a Parse user is signed in.
        if (ParseUser.getCurrentUser() != null) {
            this.workWrapper.enqueueTrackUpload(this.currentTrack.id)
        }

        var nextTrack: CCTrack
        // Another track still marked as recording in storage is taken over; otherwise a new one is
        // created.
        val nextRecordingTrack = this.localTrackStorage.findOtherRecordingTrack(this.currentTrack)
        if (nextRecordingTrack != null) {
            nextTrack = nextRecordingTrack
            Timber.w("Found another recording track in database: %d", nextTrack.id)
        } else {
            nextTrack = CCTrack.createNew()
            this.localTrackStorage.insertTrack(nextTrack)
        }

        this.currentTrack = nextTrack
        // A taken-over track with a start date comes back as PAUSED; a fresh one comes back as
        // STOPPED.
        this.currentTrack = initTrackState(nextTrack)
    }

    fun pauseRecording(paused: Date = Clock.getClock().now) {
        // Calling pause while already paused does nothing.
        if (this.stateSubject.value == RecordingState.PAUSED) {
            return
        }

        this.locationGenerator.stop()

        this.locationSubscription?.dispose()

        this.pauseTracker?.stop(paused)

        val track = this.currentTrack
        // Duration is the active time from the timer, which leaves out paused spans.
        track.duration = this.pauseTracker!!.elapsedSeconds
        this.saveClockState()

        track.finishDate = track.startDate + track.duration
        // With start 1000 and duration 60, finishDate is 1060; a pause at 1100 is later, so
        // finishDate becomes 1100.
        if (paused.time - track.finishDate.millis > 0) {
            track.finishDate = paused.time.seconds
        }

        this.stateSubject.onNext(RecordingState.PAUSED)
        this.localTrackStorage.updateTrack(track)
        this.localTrackStorage.saveTrackMetrics(track.trackMetrics)
        val pausedTrack = this.currentTrack
        this.localTrackStorage.replaceCurrentRecordingTrack(pausedTrack)
        this.currentTrack = pausedTrack
    }

    fun startRecording(at: Date = Clock.getClock().now) {
        Timber.d("Starting recording at: " + at)
        // Calling start while already recording does nothing. From STOPPED a fresh timer begins at
        // `at`; from PAUSED the existing timer resumes.
        if (this.stateSubject.value == RecordingState.RECORDING) {
            return
        }

        if (this.stateSubject.value == RecordingState.STOPPED) {
            this.pauseTracker = ElapsedTimer(0.0, at)
        } else {
            this.pauseTracker?.start(at)
        }

        this.saveClockState()

        this.startTime = at.time

        // Only a stopped track gets its start date, time zone, platform and name set.
        if (this.stateSubject.value == RecordingState.STOPPED) {
            val track = this.startTrack(this.startTime)
            this.currentTrack = track
        }

        Timber.i("Recording started: %s", org.joda.time.DateTime(this.startTime, org.joda.time.DateTimeZone.UTC))

        // The source starts for this track's id before the subscription attaches, and RECORDING is
        // emitted last.
        this.locationGenerator.start(this.currentTrack.id)
        this.subscribeToLocations()

        this.stateSubject.onNext(RecordingState.RECORDING)
    }

    /**
     * Rebuilds the track by feeding its stored locations between start and finish back through the
     * updater as non-live points. The duration it had before the rebuild is restored afterwards.
     */
    private fun reprocessTrack(track: CCTrack): CCTrack {
        track.trackSegment.locations = mutableListOf()
        var nextTrack = track

        val depth = track.duration
        for (cc_loc in this.localTrackStorage.getTrackLocations(nextTrack).filterLocations(
                nextTrack.startDate, nextTrack.finishDate)) {
            val updated = this.activityProcessor.addLocation(track, cc_loc.toLocation(), false)
            if (updated != null) {
                nextTrack = updated
            }
        }

        this.localTrackStorage.replaceCurrentRecordingTrack(nextTrack)
        nextTrack.duration = depth
        this.localTrackStorage.updateTrack(nextTrack)

        return nextTrack
    }

    private fun startTrack(time: Long): CCTrack {
        // `startDate` is stored converted with `seconds`.
        this.currentTrack.startDate = time.seconds
        val tz = Calendar.getInstance().timeZone
        // The zone offset is converted from milliseconds to seconds: UTC+1 gives 3,600,000 / 1000
        // = 3600.
        this.currentTrack.tz = tz.getOffset(this.startTime) / (1000)
        this.currentTrack.platform = this.platformProvider.userAgent

        // Only a track that still has the default new-track name is renamed.
        if (this.currentTrack.name == CoreApplication.getAppContext().resources.getString(R.string.new_track)) {
            this.currentTrack.name = this.trackSeasonNameProvider.formatTrackName(this.currentTrack)
        }

        this.localTrackStorage.updateTrack(this.currentTrack)
        return this.currentTrack
    }

    private fun initTrackState(initialTrack: CCTrack): CCTrack {
        var track = initialTrack
        // A start date means recording had begun, so the state is PAUSED and metrics are rebuilt
        // from stored locations.
        if (track.startDate.millis > 0) {
            this.stateSubject.onNext(RecordingState.PAUSED)
            track = this.reprocessTrack(track)
            track.trackSegment.setLocations(this.localTrackStorage.getTrackLocations(track).toMutableList())
            // A missing duration is derived from the dates: start 1000 and finish 1600 give 600.
            if (track.duration == 0.0 && track.startDate > 0 && track.finishDate > 0) {
                track.duration = track.finishDate - track.startDate
                this.localTrackStorage.updateTrack(track)
            }

            val durationMillis = track.duration.millis
        } else {
            this.stateSubject.onNext(RecordingState.STOPPED)
        }

        // These are the track's own objects, not copies, unlike the per-location snapshots.
        metricsSubject.onNext(track.trackMetrics)
        sectionsSubject.onNext(track.trackSegment.sectionsLegacy)

        return track
    }

    private fun rebaseClock(date: Date) {
        // With the track starting at 1000 and a replayed location at 1250, the new timer is built
        // with 250 and the track's start date.
        val adjustedSeconds = date.time.seconds - this.currentTrack.startDate
        val timer = ElapsedTimer(adjustedSeconds, Date(currentTrack.startDate.millis))
        pauseTracker = timer
        saveClockState()
        currentTrack.duration = timer.elapsedSeconds
    }

    private fun resetRecordingClock() {
        // Called by `finishRecording` before `saveClockState`, so the saved values are the reset
        // timer's.
        this.activityProcessor.reset()
        this.startTime = 0

        this.pauseTracker?.reset()
    }
}
