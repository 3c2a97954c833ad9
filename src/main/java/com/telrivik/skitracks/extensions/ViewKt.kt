/*
 * Sets and tests View visibility; GONE also frees the layout space, while INVISIBLE keeps it.
 */
package com.telrivik.skitracks.extensions

import android.view.View

fun View.setGone() {
    this.visibility = View.GONE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}

fun View.isInvisible(): Boolean = this.visibility == View.INVISIBLE

fun View.isVisible(): Boolean = this.visibility == View.VISIBLE

fun View.show() {
    this.visibility = View.VISIBLE
}
