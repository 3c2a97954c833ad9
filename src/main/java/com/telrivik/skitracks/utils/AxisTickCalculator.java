/*
 * Chooses a tick spacing for a time axis and lists the tick positions between two values in
 * seconds. calculateAxisValues tries a fixed ladder of increments, from 15 seconds up to 5 hours,
 * and keeps the first one whose span-to-increment ratio falls strictly between minTicks and
 * maxTicks. It then places the first tick on the next multiple of that increment above minVal and
 * steps forward from there. It keeps no state between calls and logs its choices through Timber.
 */
package com.telrivik.skitracks.utils;

import java.util.ArrayList;

import timber.log.Timber;

//labels every 15, 30, 60,120,180 seconds, 5,10,15 minutes etc
public class AxisTickCalculator  {

    private static int SECONDS_PER_HOUR = 3600;

    /**
     * Example: minVal 100, maxVal 1000, minTicks 3 and maxTicks 10 give dif 900. The ratios 60, 30
     * and 15 are too high, but 900 / 120 = 7.5 fits, so the increment is 120 and the ticks are
     * 120, 240 ... 960. Returns null when no rung of the ladder fits, for instance when minVal
     * equals maxVal.
     */
    public static ArrayList<Double> calculateAxisValues(double minVal, double maxVal, int minTicks, int maxTicks) {

        // Set from the ladder below. Each test is strict on both sides, so a ratio exactly equal
        // to minTicks or maxTicks moves on to the next, larger increment.
        int smallestIncrement      = 0;

        //axis range in seconds
        double dif = maxVal - minVal;
        Timber.d("MinVal:" + minVal + " MaxVal:" + maxVal + " Difference = " + dif + "Maxval-minval = " + dif );
        Timber.d("MinTick:" + minTicks + " MaxTickCount:" + maxTicks);

        //pick the smallest increment whose tick count lies between minTicks and maxTicks
        if(((dif / 15) < maxTicks && (dif/15) > minTicks)){
            smallestIncrement = 15;
        } else if(((dif / 30) < maxTicks && (dif/30) > minTicks)){
            smallestIncrement = 30;
        } else if(((dif / 60) < maxTicks && (dif/60) > minTicks)){
            smallestIncrement = 60;
        } else if(((dif / 120) < maxTicks && (dif/120) > minTicks)){
            smallestIncrement = 120;
        } else if(((dif / 180) < maxTicks && (dif/180) > minTicks)){
            smallestIncrement = 180;
        } else if(((dif / 300) < maxTicks && (dif/300) > minTicks)){
            smallestIncrement = 300;
        } else if(((dif / 600) < maxTicks && (dif/600) > minTicks)){
            smallestIncrement = 600;
        }else if(((dif / 900) < maxTicks && (dif/900) > minTicks)){
            smallestIncrement = 900;
        }else if(((dif / 1800) < maxTicks && (dif/1800) > minTicks)){
            smallestIncrement = 1800;
        }else if(((dif / SECONDS_PER_HOUR ) < maxTicks && (dif/SECONDS_PER_HOUR) > minTicks)){
            smallestIncrement = SECONDS_PER_HOUR;
        }else if(((dif / (2 * SECONDS_PER_HOUR) ) < maxTicks && (dif/(2 * SECONDS_PER_HOUR)) > minTicks)){
            smallestIncrement = 2 * SECONDS_PER_HOUR;
        }else if(((dif / (3 * SECONDS_PER_HOUR) ) < maxTicks && (dif/(3 * SECONDS_PER_HOUR)) > minTicks)){
            smallestIncrement = 3 * SECONDS_PER_HOUR;
        }else if(((dif / (4 * SECONDS_PER_HOUR) ) < maxTicks && (dif/(4 * SECONDS_PER_HOUR)) > minTicks)){
            smallestIncrement = 4 * SECONDS_PER_HOUR;
        }else if(((dif / (5 * SECONDS_PER_HOUR) ) < maxTicks && (dif/(5 * SECONDS_PER_HOUR)) > minTicks)){
            smallestIncrement = 5 * SECONDS_PER_HOUR;
        }else {
            Timber.d("Cannot find suitable time increment");
            return null;
        }

        // offset of minVal past the previous increment boundary
        int smallestTimeValueQuarterMinutes = (int) (minVal % smallestIncrement);

        //first tick is the next increment boundary after minVal
        if (smallestTimeValueQuarterMinutes < 0) {
            // Java's % keeps the sign of minVal, so a negative minVal gives a negative remainder
            // that is shifted up here. Example: minVal -50 with increment 60 gives remainder -50,
            // corrected to 10, so the first tick is 60 - 10 - 50 = 0.
            smallestTimeValueQuarterMinutes += smallestIncrement ;
        }
        // When minVal already sits on a boundary the remainder is 0, so the first tick is one
        // whole increment above minVal.
        double firstValue = (smallestIncrement - (smallestTimeValueQuarterMinutes )) + minVal;
        Timber.d("Remainder:" + smallestTimeValueQuarterMinutes + " FirstValue:" + firstValue);
        int count = 1;
        //start compiling the list of ticks
        ArrayList<Double> timeValues = new ArrayList<>();
        int timeValuesLength = timeValues.size();
        double minutes = dif / smallestIncrement;
        Timber.d("timeValuesLength:" + timeValuesLength + " dif/minutes:" + minutes);
        timeValues.add(firstValue);
        // Runs i from 1 up to the rounded ratio minus one. The range check below drops any tick at
        // or beyond maxVal.
        for( int i = 1; i < Math.round((dif / smallestIncrement) ); i++) {
            double timeValue = (smallestIncrement * i) + firstValue;
            //only add if the timevalue is greater than minVal and less than maxVal
            if (timeValue > minVal && timeValue < maxVal) {
                Timber.d("XAxisValue:" + timeValue + " Count:" + count);
                count++;
                timeValues.add(timeValue);
            }
        }

        return timeValues;
    }
}
