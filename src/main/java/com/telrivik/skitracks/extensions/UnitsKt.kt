/*
 * Converts metres and metres per second into display units picked by a metric flag. Altitude stays
 * in metres or becomes feet, distance becomes kilometres or miles, and speed becomes km/h or mph.
 * The plain functions at the end wrap the extension forms.
 */
@file:JvmName("UnitsKt")

package com.telrivik.skitracks.extensions

private val FEET_PER_METER = 3.2808399
val METERS_PER_MILE = 1609.344
private val KMH_PER_MS = 3.6
private val MPH_PER_MS = 2.23693629

fun Double.metersToKilometers() = this / 1000

/**
 * For example, 10 m/s gives 36 km/h, or about 22.37 mph through msToMph.
 */
fun Double.msToKmh() = this * KMH_PER_MS

fun Double.metersToMiles() = this / METERS_PER_MILE

fun Double.msToMph() = this * MPH_PER_MS

fun Double.metersToFeet() = this * FEET_PER_METER

fun Double.metersUsing(useMetric: Boolean) =
    if (useMetric) this
    else this.metersToFeet()

fun Double.metersTo(useMetric: Boolean) =
    if (useMetric) this.metersToKilometers()
    else this.metersToMiles()

fun Double.msTo(useMetric: Boolean) =
    if (useMetric) this.msToKmh()
    else this.msToMph()

// Called as plain functions by the section list and section screens
fun altitudeInUnits(meters: Double, useMetric: Boolean) = meters.metersUsing(useMetric)
fun distanceInUnits(meters: Double, useMetric: Boolean) = meters.metersTo(useMetric)
fun speedInUnits(metersPerSecond: Double, useMetric: Boolean) = metersPerSecond.msTo(useMetric)
