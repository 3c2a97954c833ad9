package com.telrivik.skitracks.importexport.sync;

import com.telrivik.skitracks.dataobjects.CCTrack;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SyncDates {
    static boolean hasUnsyncedTrack(List<CCTrack> tracks) {
        for (CCTrack t : tracks) {
            if (t.getParseId() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a datetime on a UTC instant that, converted back to the track's timezone, gives the same
     * local time as beginDate
     */
    public static DateTime toDateTimeAtOffset(int tzSeconds, Date beginDate) {
        // A fixed offset has no DST gaps, so strict conversion cannot fail for valid offsets.
        DateTimeZone timezone = DateTimeZone.forOffsetMillis(tzSeconds * 1000);
        long localeMilli = timezone.convertLocalToUTC(beginDate.getTime(), true);
        return new DateTime(localeMilli, timezone);
    }

    /**
     * @param tzSeconds         Offset to UTC in seconds
     * @param epochTimestampUTC Unix time in UTC seconds
     * @return Local track time to the offset tzSeconds
     */
    static public Date dateFromTimestamp(int tzSeconds, double epochTimestampUTC) {
        // Convert to milliseconds
        // Convert to track time
        final long finishInstantAbsTime = Double.valueOf((epochTimestampUTC + tzSeconds) * 1000).longValue();
        // The returned Date is a shifted instant, not a true UTC moment; it is only meant for
        // display of the track's local time.
        final DateTime displayDateTimeLocalTrackOffEpoch = new DateTime(finishInstantAbsTime, DateTimeZone.forOffsetMillis((tzSeconds) * 1000));
        return displayDateTimeLocalTrackOffEpoch.toDate();
    }

}
