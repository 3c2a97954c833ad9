/*
 * Presents playback controls for a recorded track and relays them to a PlaybackController that a
 * subclass assigns. Button clicks call the controller directly. Seek-bar moves travel through a
 * subject that drops repeated values before calling seekTo. Subclasses wrap their own listener
 * with createPlaybackListener, which moves the seek bar, timer and speed label as playback reports
 * back. It also flips manualOverride so that the listener's own seek-bar moves during playback are
 * not sent back as seeks. All subscriptions end when the view leaves the window.
 */
package com.telrivik.skitracks.ui.history.map.playback

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.telrivik.skitracks.R
import io.reactivex.rxkotlin.plusAssign
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.ui.history.map.playback.PlaybackController.PlaybackListener
import com.telrivik.skitracks.ui.history.map.playback.PlaybackController.PlaybackSpeed
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.partial_playback_view.view.*
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder
import timber.log.Timber

open class PlaybackView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Null until a subclass assigns it; until then every button and seek does nothing, because
     * each call goes through a safe call.
     */
    protected var playbackController: PlaybackController? = null

    /**
     * Prints hours, minutes and seconds with at least two digits each and zeros kept, so 3725
     * seconds shows as 01:02:05.
     */
    protected val periodFormatter = PeriodFormatterBuilder()
            .minimumPrintedDigits(2).printZeroAlways().appendHours()
            .appendSeparator(":")
            .minimumPrintedDigits(2).printZeroAlways().appendMinutes()
            .appendSeparator(":")
            .minimumPrintedDigits(2).printZeroAlways().appendSeconds()
            .toFormatter()

    private val disposables = CompositeDisposable()
    private val seekChangedSubject = PublishSubject.create<Int>()

    /**
     * True from onStarted to onStopped; while it is set, seek-bar changes are not forwarded, so
     * setMinStartValue calls made during playback do not trigger seekTo.
     */
    protected var manualOverride = false

    init {
        inflate(context, R.layout.partial_playback_view, this)

        btn_ppv_toggle.setOnClickListener {
            playbackController?.togglePlayback()
        }

        sb_ppv_seek.setOnSeekbarChangeListener(object : OnSeekbarChangeListener {
            override fun valueChanged(value: Number) {
                if (manualOverride.not()) {
                    seekChangedSubject.onNext(value.toInt())
                }
            }
        })

        // distinctUntilChanged drops a value equal to the one before it, so a seek bar that
        // reports the same position twice seeks only once.
        disposables += seekChangedSubject
                .distinctUntilChanged()
                .subscribe {
                    Timber.d("Seek changed: $it")
                    playbackController?.seekTo(it)
                }

        btn_ppv_forward.setOnClickListener {
            playbackController?.playForward()
        }
        btn_ppv_rewind.setOnClickListener {
            playbackController?.playBackward()
        }
        btn_ppv_skip_forward.setOnClickListener {
            playbackController?.seekToEnd()
        }
        btn_ppv_skip_back.setOnClickListener {
            playbackController?.seekToStart()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposables.dispose()
    }

    protected open fun setupForTrack(track: CCTrack) {
        val minValue = track.locations.first()
        val maxValue = track.locations.last()

        // The seek range is the difference between the last and first location timestamps, so seek
        // positions are offsets from the first location; the track needs at least one location.
        sb_ppv_seek.setMaxValue((maxValue.timestamp - minValue.timestamp).toFloat())
    }

    /**
     * Returns a wrapper that first updates this view's controls and then forwards each event to
     * the given listener.
     */
    protected fun createPlaybackListener(listener: PlaybackListener): PlaybackListener = object : PlaybackListener() {
        override fun onPlaybackUpdate(location: CCTrackLocation, differenceBetweenStartInSeconds: Double, manual: Boolean) {
            // Only non-manual updates move the seek bar; a manual update leaves the bar where it
            // is but still updates the timer.
            if (!manual) {
                sb_ppv_seek.setMinStartValue(differenceBetweenStartInSeconds.toFloat()).apply()
            }
            listener.onPlaybackUpdate(location, differenceBetweenStartInSeconds)
            showTime(differenceBetweenStartInSeconds.toLong(), tv_ppv_timer)
        }

        override fun onStopped() {
            sb_ppv_seek.isEnabled = true
            btn_ppv_toggle.setImageResource(R.drawable.ic_action_play)
            listener.onStopped()
            // Cleared last, after the seek bar is enabled again, so that later user moves reach
            // seekTo.
            manualOverride = false
        }

        override fun onStarted() {
            manualOverride = true
            sb_ppv_seek.isEnabled = false
            btn_ppv_toggle.setImageResource(R.drawable.ic_action_pause)
            listener.onStarted()
        }

        override fun onSpeedChanged(isForward: Boolean, speedMultiplier: PlaybackSpeed) {
            var sPre = "-"
            if (isForward) {
                sPre = ""
            }
            var postFix = ""
            when (speedMultiplier) {
                PlaybackSpeed.ONE_X -> postFix = "1"
                PlaybackSpeed.TWO_X -> postFix = "2"
                PlaybackSpeed.FOUR_X -> postFix = "4"
                PlaybackSpeed.EIGHT_X -> postFix = "8"
            }

            // Builds labels such as "-4" followed by the times symbol for backward playback at
            // FOUR_X, or "2" followed by the symbol for forward playback at TWO_X.
            tv_ppv_multiplier.text = String.format("%s%s%s", sPre, postFix, context.getString(R.string.times_symbol))

            listener.onSpeedChanged(isForward, speedMultiplier)
        }
    }

    /**
     * The argument is multiplied by 1000 because Period takes milliseconds.
     */
    protected fun showTime(seconds: Long, textView: TextView) {
        // The caller's toLong has already dropped any fraction, so 90.9 seconds shows as 00:01:30.
        val period = Period(seconds * 1000)
        textView.text = periodFormatter.print(period)
    }
}
