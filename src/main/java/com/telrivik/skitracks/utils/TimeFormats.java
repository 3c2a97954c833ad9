/*
 * Formats timestamps and time-zone offsets as text, and parses ISO-8601 strings and offset
 * strings. Most formatters take a timestamp in seconds and an offset in seconds from UTC, multiply
 * both by 1000, and print through a Joda formatter fixed to that offset. parseOffsetString and
 * formatOffset convert offsets between int seconds and "+hh:mm" text. Nothing is cached; each call
 * builds its own formatter.
 */
package com.telrivik.skitracks.utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeFormats {

    public TimeFormats() {}

    /**
     * Unlike the other formatters, timestamp goes straight to SimpleDateFormat as a Number and is
     * therefore read as milliseconds. The zone comes from the TimeZone argument.
     */
    public static String formatIsoTimestamp(double timestamp, TimeZone timeZone) {
        SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        ISODateFormat.setTimeZone(timeZone);
        return ISODateFormat.format(timestamp);
    }

    public static String formatHourMinute(double timestamp, double timeZone) {
        // Example: timestamp 3600 with offset 19800 prints "06:30".
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    public static String formatDayMonthYearShort(double timestamp, double timeZone) {
        SimpleDateFormat dayMonYearFormat = new SimpleDateFormat("ddMMMyy");
        // With an offset of 0 the formatter stays in the device's default zone. Otherwise it uses
        // the default zone with its raw offset replaced by timeZone seconds.
        if (timeZone != 0) {
            //a converstion from UTC time is required
            TimeZone cal = TimeZone.getDefault();
            cal.setRawOffset((int) (timeZone * 1000));
            dayMonYearFormat.setTimeZone(cal);
        }
        return dayMonYearFormat.format(timestamp * 1000);
    }

    public static String formatDateLong(double timestamp, double timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd MMMM yyyy").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    public static String formatDateTimeShort(double timestamp, double timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd MMM yyyy HH:mm").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    public static String formatDateShort(double timestamp, double timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd MMM yy").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    public static String formatDateSlashed(double timestamp, double timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    public static String formatHour(double timestamp, double timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH").withZone(DateTimeZone.forOffsetMillis((int)(timeZone * 1000)));
        return formatter.print((long)(timestamp * 1000));
    }

    //Time zone offsets are held as seconds from UTC and written as +hh:mm or -hh:mm ("Z" for UTC)

    public static int parseOffsetString(String strOffset) {

        int offset;
        // Only the six-character "+hh:mm" form is parsed; "Z" and strings of any other length give
        // 0.
        if (strOffset.length() != 6 ) {
            //return UTC time (ie offset = 0 seconds
            return 0;
        }

        // Example: "-05:30" gives 5 * 3600 + 30 * 60 = 19800, which is negated to -19800. The
        // characters at positions 0 and 3 are not checked.
        offset = (Integer.parseInt(strOffset.substring(1,3)) * 3600) + (Integer.parseInt(strOffset.substring(4)) * 60);
        if (strOffset.contains("-")){
            offset = -offset;
        }

        return offset;
    }

    public static String formatOffset(int offset) {

        if (offset == 0) {
            return "Z";
        } else if (offset > 0) {
            // Seconds beyond whole minutes are dropped, so 19800 gives "+05:30".
            return String.format("+%02d:%02d", offset / 3600, (offset / 60) % 60);
        } else {
            // Negating first makes both parts positive, so -19800 gives "-05:30".
            offset = -offset;
            return String.format("-%02d:%02d", offset / 3600, (offset / 60) % 60);
        }
    }

    public static DateTime parseIsoDateTime (String strOffsetTime)
    {
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();

        String strOffsetDateTime = strOffsetTime;
        // The string must start with the 19-character date and time. If it has no '.', ".000" is
        // inserted after those 19 characters so that the millisecond-requiring parser accepts it.
        if (!strOffsetTime.contains(".")) {
            //seconds are specified, but no millisecond
            strOffsetDateTime = strOffsetTime.substring(0,19) + ".000" + strOffsetTime.substring(19);
        }

        //parse the string
        parser = parser.withOffsetParsed();
        // withOffsetParsed keeps the offset from the text as the result's zone instead of
        // converting to the default zone.
        return parser.parseDateTime(strOffsetDateTime);
    }

    public static String formatDateTimeWithOffset(DateTime dt)
    {
        // ZZ prints the offset with a colon, such as "+05:30".
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZ");
        return formatter.print(dt);
    }

}
