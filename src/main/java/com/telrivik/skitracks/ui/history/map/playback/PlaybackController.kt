/*
 * Plays a recorded track back over time by moving one shared PlaybackPosition through its
 * locations and reporting moves to a PlaybackListener. togglePlayback starts an RxJava interval
 * that, every 50 ms, asks advancePosition to shift the position by a step set by the current
 * direction and speed. seekTo, seekToStart and seekToEnd move the same position directly.
 * advancePosition interpolates between the recorded locations that bracket the target time, and at
 * either end it clamps and throws EndOfTrackException, which ends the timer.
 */
package com.telrivik.skitracks.ui.history.map.playback

import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.utils.GeoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import timber.log.Timber
import java.util.concurrent.TimeUnit

open class PlaybackController(
    track: CCTrack,
    private val listener: PlaybackListener
) : PlaybackControl
{

    enum class PlaybackState
    {
        RUNNING,
        STOPPED
    }

    enum class PlaybackSpeed
    {
        ONE_X,
        TWO_X,
        FOUR_X,
        EIGHT_X
    }

    // duration is the time since the first location's timestamp, previousRealLocationIndex is the
    // last recorded location passed in the direction of travel, and location is the current point,
    // which may be interpolated.
    data class PlaybackPosition(
        var duration: Double,
        var previousRealLocationIndex: Int,
        var location: CCTrackLocation
    )

    // Thrown by advancePosition after it has clamped the position to the first or last location.
    private class EndOfTrackException : Exception()

    // Only onPlaybackUpdate must be overridden; isSeeking is true only for updates sent from
    // seekTo.
    abstract class PlaybackListener
    {
        abstract fun onPlaybackUpdate(
            location: CCTrackLocation,
            duration: Double,
            isSeeking: Boolean = false
        )

        open fun onStarted()  {}

        open fun onTrackChanged(track: CCTrack) {}

        open fun onSpeedChanged(isForward: Boolean, speedMultiplier: PlaybackSpeed)
        {}

        open fun onStopped()  {}
    }

    // Reassigned together with locations in loadTrack, so methods may index either list.
    protected var track: CCTrack = track
    private var state = PlaybackState.STOPPED
    private var forward: Boolean = true
    private var speed = PlaybackSpeed.ONE_X

    private var locations: List<CCTrackLocation> = track.locations
    // locations.first() throws on an empty list, so the track needs at least one location.
    protected var position = PlaybackPosition(0.0, 0, locations.first())
    private var disposable: Disposable? = null

    init
    {
        // Reports the starting point and the initial forward ONE_X speed as soon as the controller
        // is built.
        listener.onPlaybackUpdate(locations.first(), 0.0, false)
        listener.onSpeedChanged(forward, speed)
    }

    // Cycles ONE_X to TWO_X to FOUR_X to EIGHT_X, then wraps back to ONE_X.
    private fun cycleSpeed()
    {
        speed = when (speed)
        {
            PlaybackSpeed.ONE_X -> PlaybackSpeed.TWO_X
            PlaybackSpeed.TWO_X -> PlaybackSpeed.FOUR_X
            PlaybackSpeed.FOUR_X -> PlaybackSpeed.EIGHT_X
            else -> PlaybackSpeed.ONE_X
        }
    }

    private fun startTimer()
    {
        state = PlaybackState.RUNNING
        listener.onStarted()

        // Ticks arrive on RxJava's computation scheduler, so advancePosition runs there and only
        // listener calls move to the main thread. The step is read from forward and speed on every
        // tick: EIGHT_X backward gives 2.0 × 8 × -1 = -16.0 per tick. An EndOfTrackException
        // reports the clamped position before stopping; other errors stop without an update.
        disposable =
            Observable.interval(50, TimeUnit.MILLISECONDS).flatMap {
                var duration = 2.0 * speedMultiplierOf(speed)
                if (!forward) duration *= -1
                advancePosition(duration)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ notifyListener() },
                { throwable ->
                    if (throwable is EndOfTrackException) notifyListener()
                    stopPlayback()
                })
    }

    private fun speedMultiplierOf(speed: PlaybackSpeed): Double =
        when (speed)
        {
            PlaybackSpeed.TWO_X -> 2.0
            PlaybackSpeed.FOUR_X -> 4.0
            PlaybackSpeed.EIGHT_X -> 8.0
            else -> 1.0
        }

    // Switching from backward resets to ONE_X. While already forward, each call cycles the speed:
    // three calls from ONE_X reach EIGHT_X, and a fourth returns to ONE_X. It never starts or
    // stops the timer.
    fun playForward()
    {
        if (!forward)
        {
            forward = true
            speed = PlaybackSpeed.ONE_X
        } else cycleSpeed()

        listener.onSpeedChanged(forward, speed)
    }

    fun playBackward()
    {
        if (forward)
        {
            forward = false
            speed = PlaybackSpeed.ONE_X
        } else cycleSpeed()

        listener.onSpeedChanged(forward, speed)
    }

    // Mutates the existing PlaybackPosition in place, so a reference from getPlaybackPosition sees
    // the reset.
    fun seekToStart()
    {
        stopPlayback()

        position.apply {
            location = track.locations.first()
            previousRealLocationIndex = 0
            duration = 0.0
        }

        notifyListener()
    }

    fun seekToEnd()
    {
        stopPlayback()

        position.apply {
            location = track.locations.last()
            previousRealLocationIndex = locations.lastIndex
            // The full track length, the same value advancePosition clamps to at the end.
            duration = track.locations.last().timestamp - track.locations.first().timestamp
        }

        notifyListener()
    }

    // Also runs when playback is already stopped, for example from the seek methods; onStopped
    // still fires.
    protected fun stopPlayback()
    {
        state = PlaybackState.STOPPED

        disposable?.dispose()
        listener.onStopped()
    }

    fun togglePlayback() =
        when (state)
        {
            PlaybackState.STOPPED -> startTimer()
            PlaybackState.RUNNING -> stopPlayback()
        }

    // Returns the live object, not a copy.
    fun getPlaybackPosition(): PlaybackPosition = position

    // Restarts at the new track's first location but keeps direction, speed and the running state.
    protected open fun loadTrack(newTrack: CCTrack)
    {
        track = newTrack
        locations = newTrack.locations

        listener.onPlaybackUpdate(locations.first(), 0.0, false)
        position = PlaybackPosition(0.0, 0, locations.first())
        listener.onTrackChanged(track)
    }

    // Turns the absolute target into a relative step: at 30.0, seekTo(50) calls
    // advancePosition(20.0).
    fun seekTo(duration: Int)
    {
        if (state == PlaybackState.RUNNING) stopPlayback()

        advancePosition(duration.toDouble() - position.duration!!).observeOn(
            AndroidSchedulers.mainThread())?.subscribe(
            { newPosition ->
                Timber.v("Updating position: ${newPosition.duration}")
                notifyListener(true)
            }, NoOpErrorConsumer)
    }

    // Discards seek errors, including EndOfTrackException, so a seek past either end just leaves
    // the clamped position.
    private object NoOpErrorConsumer : Consumer<Throwable>
    {
        override fun accept(t: Throwable?) = Unit
    }

    // Moves the playback position by the given amount, interpolating between recorded locations
    private fun advancePosition(amount: Double) =
        Observable.fromCallable {
            Timber.v("Updating playback position: $amount")

            var newLocationIndex = position.previousRealLocationIndex
            var locationIndexAmount = if (amount > 0) 1 else -1
            val trackDuration = locations.last().timestamp - locations.first().timestamp

            when
            {
                // Past the end, the position clamps to the last location and full duration; the
                // next branch clamps past the start to index 0 and 0.0.
                locations.size <= newLocationIndex + locationIndexAmount - 1 || position.duration!! + amount > trackDuration -> {
                    position.location = locations.last()
                    position.duration = trackDuration
                    position.previousRealLocationIndex = locations.size - 1

                    throw EndOfTrackException()
                }
                newLocationIndex + locationIndexAmount <= 0 || position.duration!! + amount < 0 -> {
                    position.location = locations.first()
                    position.duration = 0.0
                    position.previousRealLocationIndex = 0

                    throw EndOfTrackException()
                }
                else -> {
                    // Example: timestamps 0, 1, 3, position at index 0, amount 2.0. Index 1 is
                    // only 1 ahead, so the loop moves on to index 2, which is 3 ahead.
                    var ccTrackLocation = locations[newLocationIndex + locationIndexAmount]
                    var stopWholeSecond =
                        ccTrackLocation.timestamp - position.location.timestamp

                    // Walk on until the recorded location lies at or beyond the target time
                    while (if (amount > 0) stopWholeSecond < amount
                    else stopWholeSecond > amount
                    )
                    {
                        locationIndexAmount = if (amount > 0) locationIndexAmount + 1
                        else locationIndexAmount - 1
                        ccTrackLocation = locations[newLocationIndex + locationIndexAmount]
                        stopWholeSecond = ccTrackLocation.timestamp - position.location.timestamp
                    }

                    val atStopPoint =
                        ccTrackLocation.timestamp == position.location.timestamp + amount
                    newLocationIndex += locationIndexAmount

                    // Steps back one so the index names the last location passed. In the example,
                    // 0 + 2 - 1 = 1, and the point is interpolated between timestamps 1 and 3 at
                    // time 2. Going backward, ++ keeps the later neighbour.
                    if (amount > 0) newLocationIndex--
                    else newLocationIndex++

                    position.previousRealLocationIndex = newLocationIndex
                    position.duration = position.duration!! + amount

                    // A target that lands exactly on a recorded timestamp uses that location
                    // unchanged.
                    if (!atStopPoint)
                    {
                        val prevLocation = locations[newLocationIndex]

                        position.location = GeoUtils.interpolateByTime(
                            prevLocation,
                            ccTrackLocation,
                            position.location.timestamp + amount)
                    } else position.location = ccTrackLocation

                    return@fromCallable position
                }
            }
        }

    private fun notifyListener(isSeeking: Boolean = false)
    {
        listener.onPlaybackUpdate(position.location, position.duration, isSeeking)
    }
}
