/*
 * Formats a number of seconds either as a zero-padded hours:minutes:seconds duration or as a
 * timestamp in a fixed-offset zone.
 */
package com.telrivik.skitracks.extensions

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.PeriodFormatterBuilder

fun Double.format(): String {

    // For example, 3725.4 becomes 3725400 ms, which prints as 01:02:05; milliseconds are not
    // printed.
    val duration = Duration.millis((this * 1000).toLong()).toPeriod()
    val formatting = PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSeconds()
            .toFormatter()
    return formatting.print(duration)
}

fun Double.format(timeZoneOffset: Int): String {

    // The input is seconds since the epoch, and timeZoneOffset is in seconds, so both are scaled
    // to milliseconds.
    val time = DateTime((this * 1000.0).toLong(), DateTimeZone.forOffsetMillis(timeZoneOffset * 1000))
    return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZ").print(time)
}
