/*
 * Truncates rather than rounds: 10 dp at density 2.75 gives 27.5, returned as 27.
 * Resources.getSystem supplies the display metrics, so no Context is needed.
 */
package com.telrivik.skitracks.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * Converts density-independent pixels to pixels with the display's density.
 */
object DimensionUtils {
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics).toInt()
}

fun Int.dpToPx(): Int = DimensionUtils.dpToPx(this)
