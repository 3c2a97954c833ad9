/*
 * Converts millisecond Longs to second Doubles and back, e.g. 1500L to 1.5; fractional
 * milliseconds truncate.
 */
@file:JvmName("TimeConversionKt")

package app.util

fun Long.toSeconds(): Double =
    this.toDouble() / 1000.0

fun Double.toMillis(): Long =
    (this * 1000.0).toLong()

val Long.seconds: Double
    get() = toSeconds()

val Double.millis: Long
    get() = toMillis()
