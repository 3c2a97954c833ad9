/*
 * Installs a SafeClickListener with its default 800 ms interval on a view.
 */
package app.view

import android.view.View

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener { onSafeClick(it) })
}
