/*
 * Forwards a click to onSafeClick only when at least intervalMillis has passed since the last
 * accepted click.
 */
package app.view

import android.os.SystemClock
import android.view.View

/**
 * Listener that prevent fast clicks by filtering them.
 */
open class SafeClickListener(

    private var intervalMillis: Int = 800,

    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        // Rejected clicks leave lastClickTime unchanged, so they never extend the wait.
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis) {
            return
        }

        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
