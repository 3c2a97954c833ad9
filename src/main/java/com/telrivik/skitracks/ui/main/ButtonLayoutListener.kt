/*
 * Waits for the first global layout pass in which the view has a nonzero size, then unregisters
 * itself and places the fabs without animation.
 */
package com.telrivik.skitracks.ui.main

import android.view.View
import android.view.ViewTreeObserver

class ButtonLayoutListener(private val view: View, private val fabAnimator: FabAnimator) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fabAnimator.animateFabs(false)
        }
    }
}
