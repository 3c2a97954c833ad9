/*
 * Adds an editable trim range to playback, held as start and end positions over the track's
 * locations. setTrimIndices moves the range and reports it to the TrimListener. saveTrim and
 * undoTrim write or clear the track's trim bounds, rebuild the track through the TrackUpdater on
 * the io scheduler and store it. They then reload the track on the main thread, which resets the
 * range to the whole track.
 */
package com.telrivik.skitracks.ui.history.map.playback

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.TrackUpdater
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import timber.log.Timber

class TrimController(
    track: CCTrack,
    playbackListener: PlaybackController.PlaybackListener,
    private val trimListener: TrimListener,
    private val localTrackStorage: LocalTrackStorage,
    private val activityProcessor: TrackUpdater
) : PlaybackController(track, playbackListener), PlaybackMarker
{

    // Each range bound arrives as its offset from the first location's timestamp, paired with the
    // location at that index.
    abstract class TrimListener
    {
        abstract fun onTrackTrimmed(track: CCTrack)

        open fun onTrimStarted() {}

        abstract fun onTrimRangeChanged(
            start: Pair<Double, CCTrackLocation>,
            finish: Pair<Double, CCTrackLocation>
        )
    }

    // index points into track.locations; duration is that location's timestamp minus the first
    // one's.
    data class TrimPosition(
        var index: Int,
        var duration: Double
    )

    private var start = TrimPosition(0, 0.0)
    // The initial range covers every location, from index 0 at 0.0 to the last index at the full
    // track length.
    private var end = TrimPosition(track.locations.size - 1,
        track.locations.last().timestamp - track.locations.first().timestamp)

    override fun loadTrack(newTrack: CCTrack)
    {
        /**
         * Reset before super.loadTrack so the range already fits the new track when onTrackChanged
         * fires.
         */
        start = TrimPosition(0, 0.0)
        // The range covers the whole incoming track.
        end = TrimPosition(newTrack.locations.size - 1,
            newTrack.locations.last().timestamp - newTrack.locations.first().timestamp)

        super.loadTrack(newTrack)
    }


    // Recomputes only the bound whose index changed and sends at most one update. Example:
    // timestamps 1000, 1005, 1012 and range 0..2; setTrimIndices(1, 2) sets start to index 1 at
    // 5.0 and leaves end unchanged. Both indices must be valid for track.locations.
    override fun setTrimIndices(startIndex: Int, endIndex: Int)
    {
        var changeOccurred = false

        if (startIndex != start.index)
        {
            start.index = startIndex
            start.duration = track.locations[start.index].timestamp - track.locations.first().timestamp

            changeOccurred = true
        }

        if (endIndex != end.index)
        {
            end.index = endIndex
            end.duration = track.locations[end.index].timestamp - track.locations.first().timestamp

            changeOccurred = true
        }

        if (changeOccurred)
        {
            trimListener.onTrimRangeChanged(Pair(start.duration, track.locations[start.index]),
                Pair(end.duration, track.locations[end.index]))
        }
    }

    fun refreshTrimRange()
    {
        stopPlayback()

        trimListener.onTrimRangeChanged(Pair(start.duration, track.locations[start.index]),
            Pair(end.duration, track.locations[end.index]))
    }

    // setTrimIndices mutates these objects in place, but loadTrack replaces them.
    fun getTrimPositions() =
        Pair(start, end)

    // A stored bound of 0 means that end has no trim; undoTrim writes 0.0.
    fun hasTrim() =
        track.trimStart > 0 || track.trimFinish > 0

    fun saveTrim()
    {
        // doOnSubscribe calls onTrimStarted on the subscribing thread before the io work runs.
        // Failures, including a null from addLocations, are only logged.
        Completable.fromCallable {
            // Timestamps and tz are in seconds, scaled by 1000 for Joda's millisecond API; the
            // formatter only serves the log lines.
            val fmt = DateTimeFormat.forPattern("HH:mm")
                .withZone(DateTimeZone.forOffsetMillis(track.tz * 1000))

            val startLocation = track.locations[start.index]
            val endLocation = track.locations[end.index]

            if (startLocation.timestamp != track.trimStart)
            {
                track.trimStart = startLocation.timestamp
                Timber.i("Trim Start - ID: %d Original: %s Trimmed: %s",
                    track.id,
                    fmt.print((track.startDate * 1000).toLong()),
                    fmt.print((track.trimStart * 1000).toLong()))
            }

            if (endLocation.timestamp != track.trimFinish)
            {
                track.trimFinish = endLocation.timestamp
                Timber.i("Trim Finish - ID: %d Original: %s Trimmed: %s",
                    track.id,
                    fmt.print((track.finishDate * 1000).toLong()),
                    fmt.print((track.trimFinish * 1000).toLong()))
            }

            // Resets the processor and clears the segments, then feeds every location back in. The
            // track it returns replaces the field.
            activityProcessor.reset()
            track.trackSegment.setSegments(ArrayList())

            val locations = track.locations.map { it.toLocation() }
            track = activityProcessor.addLocations(track, locations)!!

            localTrackStorage.replaceCurrentRecordingTrack(track)

            // The track is touched, updated and its metrics saved only after the in-progress copy
            // is replaced.
            track.touch(true)
            localTrackStorage.updateTrack(track)
            localTrackStorage.saveTrackMetrics(track.trackMetrics)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { trimListener.onTrimStarted() }.subscribe({
                Timber.v("Finished trimming")
                // Resets the range to the whole rebuilt track and the position to its start.
                loadTrack(track)
                trimListener.onTrackTrimmed(track)
            }, { Timber.e(it, "Trim could not be saved") })
    }

    // Zeroes both bounds and rebuilds and stores the track the same way saveTrim does.
    fun undoTrim()
    {
        Completable.fromCallable {
            val fmt = DateTimeFormat.forPattern("HH:mm")
                .withZone(DateTimeZone.forOffsetMillis(track.tz * 1000))

            Timber.i(
                "Trim Undo - ID: %d Old Start: %s New Start: %s Old Finish: %s New Finish: %s",
                track.id,
                fmt.print((track.trimStart * 1000).toLong()),
                fmt.print((track.startDate * 1000).toLong()),
                fmt.print((track.trimFinish * 1000).toLong()),
                fmt.print((track.finishDate * 1000).toLong())
            )

            if (track.trimStart > 0.0)
            {
                track.trimStart = 0.0
            }

            if (track.trimFinish > 0.0)
            {
                track.trimFinish = 0.0
            }

            activityProcessor.reset()
            track.trackSegment.setSegments(ArrayList())

            val locations = track.locations.map { it.toLocation() }
            track = activityProcessor.addLocations(track, locations)!!

            localTrackStorage.replaceCurrentRecordingTrack(track)

            track.touch(true)
            localTrackStorage.updateTrack(track)
            localTrackStorage.saveTrackMetrics(track.trackMetrics)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { trimListener.onTrimStarted() }.subscribe({
                loadTrack(track)
                trimListener.onTrackTrimmed(track)
                // loadTrack has just reset start and end, so this reports the full range.
                trimListener.onTrimRangeChanged(
                    Pair(start.duration, track.locations[start.index]),
                    Pair(end.duration, track.locations[end.index]))
            }, { Timber.e(it, "Trim could not be undone") })
    }
}
