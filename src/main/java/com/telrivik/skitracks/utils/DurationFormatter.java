/*
 * Turns second counts into text: formatDuration builds a zero-padded hours:minutes:seconds string,
 * and formatUtcOffset builds a signed hours:minutes offset. formatDuration keeps its intermediate
 * parts and its last result in static fields, and every call overwrites them, so these fields are
 * shared by all callers.
 */
package com.telrivik.skitracks.utils;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class DurationFormatter {

    static  final DecimalFormat DF                  = new DecimalFormat("#");
    public static String        durationText;
    private static double       hours               = 0.0;
    private static double       totalMinutes        = 0.0;
    private static double       remainderMinutes    = 0.0;
    private static double       remainderSeconds    = 0.0;
    private static String       hoursText;
    private static String       minutesText;
    private static String       secondsText;

    public DurationFormatter() {
    }

    /**
     * Example: 3725.9 is truncated to 3725, giving 1 hour and 62 total minutes, reduced to 2, plus
     * 5 seconds, so the result is "01:02:05". Zero returns the duration placeholder string
     * resource, and any negative value returns null.
     */
    public static String formatDuration(double duration) {
        //calculate the time
        if (duration > 0) {
            // intValue drops the fraction, and the divisions below are integer divisions done
            // before the result is stored as a double.
            Double dur_int = duration;
            //obtain the number of hours (which is the trunc from dividing seconds by 3600
            hours = dur_int.intValue() / 3600;
            //calculate total minutes by dividing duration by 60
            totalMinutes = dur_int.intValue() / 60;
            //if total minutes is greater than 60 only get the remaining minutes
            if (totalMinutes >= 60) {
                remainderMinutes = totalMinutes - (hours * 60);
            } else {
                remainderMinutes = totalMinutes;
            }
            //get the seconds remaining
            remainderSeconds = (double) dur_int.intValue() - ((hours * 3600) + (remainderMinutes * 60));

            //start compiling the string to print depending on sizes of hours, Minutes and Seconds
            //HOURS
            if (hours < 10) {
                // A literal 0 is printed before the value, padding single digits to two
                // characters. Hours of 100 or more print in full.
                hoursText = String.format("%d%.0f", 0, hours);
            } else {
                hoursText = String.format("%.0f", hours);
            }
            //MINUTES
            if (remainderMinutes < 10) {
                minutesText = String.format("%d%.0f", 0, remainderMinutes);
            } else {
                minutesText = String.format("%.0f", remainderMinutes);
            }
            //SECONDS
            if (remainderSeconds < 10){
                secondsText = String.format("%d%.0f", 0, remainderSeconds);
            } else {
                secondsText = String.format("%.0f", remainderSeconds);
            }
            durationText = String.format("%s:%s:%s", hoursText, minutesText, secondsText);
            return durationText;
        } else if ( duration == 0){
            return CoreApplication.getAppContext().getString(R.string.durationplaceholder);
        }
        return null;
    }

    /**
     * Example: -19800 gives hours abs(-5) = 5 and minutes abs(-330) = 330, reduced to 30, so the
     * result is "-05:30". An input of 0 gives "+00:00", and leftover seconds are dropped.
     */
    public static String formatUtcOffset(int utcOffset){

        String hoursString;
        String minutesString;

        int justHours = Math.abs(utcOffset / 3600);
        int justMinutes =  Math.abs(utcOffset / 60);
        if (justMinutes >= 60)
            justMinutes -= (justHours * 60);

        if (justHours < 10)
            hoursString = String.format(Locale.getDefault(), "%d%d",0, justHours);
        else
            hoursString = String.format(Locale.getDefault(), "%d", justHours);

        if (justMinutes < 10)
            minutesString = String.format(Locale.getDefault(), "%d%d",0,justMinutes);
        else
            minutesString = String.format(Locale.getDefault(),"%d", justMinutes);

        return  String.format((utcOffset < 0 ? "-" : "+") + "%s:%s", hoursString, minutesString);

    }
}
