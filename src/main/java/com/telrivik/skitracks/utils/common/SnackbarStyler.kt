/*
 * The action colour is set through the Snackbar API. The message colour needs the message
 * TextView, and if that view is not found, only the message stays uncoloured.
 */
package com.telrivik.skitracks.utils.common

import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

/**
 * Gives a snackbar's message and action the given text colour.
 */
object SnackbarStyler {
    fun style(snackbar: Snackbar, textColor: Int) {
        snackbar.setActionTextColor(textColor)
        snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setTextColor(textColor)
    }
}
