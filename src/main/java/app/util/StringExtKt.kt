/*
 * Maps null, empty or whitespace-only strings to null and returns others unchanged.
 */
package app.util

fun String?.nullIfBlank(): String? =
    this
        ?.takeIf { it.isNotBlank() }
