/*
 * Slides the save and clear fabs upward out from behind the controls fab, stacking clear above
 * save with a 12dp gap between them.
 */
package com.telrivik.skitracks.ui.main

import android.view.animation.OvershootInterpolator
import com.telrivik.skitracks.extensions.DimensionUtils
import kotlinx.android.synthetic.main.activity_main_burger.*

class FabAnimator(private val activity: MainActivity) {

    // With animate false both durations are zero, so the fabs jump straight to their final
    // offsets.
    fun animateFabs(animate: Boolean = true) {
        activity.fab_save.show()
        activity.fab_clear.show()
        activity.fab_save.animate()
                .translationYBy(-activity.fab_controls.height.toFloat())
                .setDuration((if (animate) 200 else 0).toLong())
                .setInterpolator(OvershootInterpolator())
                .start()
        // Clear rises past both the controls and save fabs plus the gap: with 56px fabs and 12dp
        // as 36px it moves up 148px.
        activity.fab_clear.animate()
                .translationYBy(-(activity.fab_controls.height + activity.fab_save.height + DimensionUtils.dpToPx(12).toFloat()))
                .setDuration((if (animate) 250 else 0).toLong())
                .setInterpolator(OvershootInterpolator())
                .start()
    }
}
