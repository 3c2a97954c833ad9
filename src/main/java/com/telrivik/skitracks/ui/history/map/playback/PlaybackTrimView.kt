/*
 * Extends the playback bar with trimming. A trim button switches the layout between two constraint
 * sets, and a range seekbar selects the start and finish location indices. The trim and undo
 * buttons each confirm through a dialog before acting. attachTrack must run first, because it
 * installs the TrimController that every trim control casts playbackController to. The caller's
 * trim listener is wrapped so that each range change and each completed trim also refreshes this
 * view's time labels and seekbars.
 */
package com.telrivik.skitracks.ui.history.map.playback

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import com.afollestad.materialdialogs.MaterialDialog
import com.telrivik.skitracks.R
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.TrackUpdater
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import kotlinx.android.synthetic.main.partial_playback_trim_view.view.*
import org.joda.time.Period

/*
  A special instance of the normal PlaybackView but for use with the TrimController, this version is a drop-in replacement for the
  standard playback view but contains trim specific controls and logic.
 */

class PlaybackTrimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0) : PlaybackView(context, attrs, defStyleAttr) {

    interface PlaybackTrimListener {
        fun onTrimActivated()
        fun onTrimDeactivated()
    }

    /**
     * Records whether trim mode is shown; only toggleTrimState flips it.
     */
    private var isTrimmed = false
    private var seekbarPrimed = false
    /**
     * Cloned from the inflated layout at construction, this set is what leaving trim mode
     * restores.
     */
    private val trimConstraints = ConstraintSet()
    /**
     * Loaded from the layout resource, this set is applied when entering trim mode.
     */
    private val normalConstraints = ConstraintSet()

    var listener: PlaybackTrimListener? = null

    init {
        btn_ppv_trim.setOnClickListener {
            toggleTrimState()
        }
        trimConstraints.clone(cl_ppv_playback)
        normalConstraints.load(context, R.layout.partial_playback_trim_view)

        // The first change callback only sets seekbarPrimed and is otherwise discarded; only later
        // ones move the trim.
        crs_ppv_trim.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            if(!seekbarPrimed) {
                seekbarPrimed = true
                return@setOnRangeSeekbarChangeListener
            }
            // manualOverride is true while onTrackTrimmed resets the seekbar in code, so those
            // programmatic changes do not feed back into the controller as new trim indices.
            if(!manualOverride) {
                trimController.setTrimIndices(minValue.toInt(), maxValue.toInt())
            }
        }

        btn_ppv_trim_action.setOnClickListener {
           showTrimDialog()
        }

        btn_ppv_undo_action.setOnClickListener {
            // Undo asks for confirmation only when the controller holds a trim; otherwise the tap
            // does nothing.
            if(trimController.hasTrim()) {
                showUndoDialog()
            }
        }
    }

    override fun setupForTrack(track: CCTrack) {
        super.setupForTrack(track)

        // Set the default starting trim label values
        tv_ppv_trim_start_timer.text = periodFormatter.print(Period.ZERO)

        // The range covers location indices, so a track with 100 locations allows 0 to 99.
        crs_ppv_trim.setMaxValue((track.locations.size - 1).toFloat())
    }

    fun attachTrack(track: CCTrack, playbackListener: PlaybackController.PlaybackListener, trimListener: TrimController.TrimListener,
                    localTrackStorage: LocalTrackStorage, activityProcessor: TrackUpdater) : PlaybackControl {
        // The returned control is the same TrimController that the trimController property later
        // casts back to.
        playbackController = createTrimController(track, playbackListener, trimListener, localTrackStorage, activityProcessor)
        setupForTrack(track)
        return playbackController!!
    }

    /**
     * Toggles only when the shown state differs from the requested one, so repeated calls with the
     * same value do nothing.
     */
    fun setTrimmed(set : Boolean) {
        // Ensure the UI is matching the trim controller settings
        if(isTrimmed && !set) {
            toggleTrimState()
        } else if (!isTrimmed && set) {
            toggleTrimState()
        }
    }

    private fun createTrimController(track: CCTrack, listener: PlaybackController.PlaybackListener, trimListener: TrimController.TrimListener,
                                     trackStorage: LocalTrackStorage, trackUpdater: TrackUpdater) : TrimController {
        return TrimController(track, createPlaybackListener(listener), createTrimListener(trimListener), trackStorage, trackUpdater)
    }

    /**
     * Valid only after attachTrack has installed a TrimController.
     */
    private val trimController : TrimController
        get() = playbackController as TrimController

    private fun showUndoDialog() {
        MaterialDialog(context).apply {
            title(text = "Undo Trim")
            message(text = "Are you sure you want to undo your trim? Your track will go back to it's original length.")
            positiveButton(R.string.undo) {
                trimController.undoTrim()
            }
            negativeButton(R.string.cancel)
        }.show()
    }

    /**
     * Toggle between the normal and the trim state of the UI
     */
    private fun toggleTrimState() {
        // Starting the delayed transition before applyTo animates the constraint change instead of
        // jumping.
        TransitionManager.beginDelayedTransition(cl_ppv_playback)
        if (isTrimmed) {
            trimConstraints.applyTo(cl_ppv_playback)
            btn_ppv_trim.setColorFilter(ContextCompat.getColor(context, R.color.whiteColor))
            // Leaving trim mode puts the playback position back on the main timer.
            showTime(playbackController!!.getPlaybackPosition().duration.toLong(), tv_ppv_timer)
            listener?.onTrimDeactivated()
        } else {
            normalConstraints.applyTo(cl_ppv_playback)
            btn_ppv_trim.setColorFilter(ContextCompat.getColor(context, R.color.redColor))
            // Entering trim mode shows the trim start position on the main timer, and
            // refreshTrimRange runs only after the listener has been told.
            showTime(trimController.getTrimPositions().first.duration.toLong(), tv_ppv_timer)
            listener?.onTrimActivated()
            trimController.refreshTrimRange()
        }

        isTrimmed = !isTrimmed
    }

    private fun showTrimDialog() {
        MaterialDialog(context).apply {
            title(R.string.trim)
            message(text = "Are you sure you want to trim your track? This can be reversed")
            positiveButton(R.string.trim) {
                trimController.saveTrim()
            }
            negativeButton(R.string.cancel)
        }.show()
    }

    private fun createTrimListener(b: TrimController.TrimListener) : TrimController.TrimListener {
        return object : TrimController.TrimListener() {
            override fun onTrimRangeChanged(start: Pair<Double, CCTrackLocation>, finish: Pair<Double, CCTrackLocation>) {
                // The caller's listener runs first; then the start value goes to the start timer
                // and the finish value to the main timer.
                b.onTrimRangeChanged(start, finish)
                showTime(start.first.toLong(), tv_ppv_trim_start_timer)
                showTime(finish.first.toLong(), tv_ppv_timer)
            }

            override fun onTrimStarted() {
                b.onTrimStarted()
            }

            override fun onTrackTrimmed(track: CCTrack) {
                b.onTrackTrimmed(track)
                // Update the trim view track values
                manualOverride = true
                // After a trim, the range is reset to cover the whole new location list, from 0 to
                // size minus 1.
                crs_ppv_trim.setMaxValue((track.locations.size - 1).toFloat())
                crs_ppv_trim.setMinStartValue(0F)
                crs_ppv_trim.setMaxStartValue(track.locations.size.toFloat() - 1)
                crs_ppv_trim.apply()
                showTime(0, tv_ppv_trim_start_timer)
                // The label and the seek bar maximum both use the span from the first to the last
                // timestamp; timestamps of 1000 and 4600 give 3600.
                showTime((track.locations.last().timestamp - track.locations.first().timestamp).toLong(), tv_ppv_timer)

                sb_ppv_seek.setMaxValue((track.locations.last().timestamp - track.locations.first().timestamp).toFloat())
                sb_ppv_seek.apply()
                manualOverride = false
            }
        }
    }
}
