/*
 * Lists the track list's sort orders and stores the chosen one in default shared preferences as
 * its int value. It also converts between those values, the enum constants and localized labels.
 * getSaved returns DATE when nothing is stored, and fromValue, fromLabel and getLabel all fall
 * back to DATE for unknown input. Each nested comparator orders two tracks ascending by a single
 * field, and no constant here is linked to a comparator.
 */
package com.telrivik.skitracks.history.tracklist.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;

import java.util.Comparator;

public enum SortOrder {
    DATE(0),
    AtoZ(1),
    DISTANCE(2),
    AVG_SPEED(3),
    MAX_SPEED(4),
    DURATION(5),
    RATING(6);

    /**
     * Persisted number; fromValue and getLabel switch on these values, so changing one alters how
     * previously saved orders are read back.
     */
    int value;

    SortOrder(int i) {
        value = i;
    }

    public static SortOrder getSaved(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int stored = prefs.getInt("com.telrivik.skitracks.currentsortorder", DATE.getValue());
        return SortOrder.fromValue(stored);
    }

    public int getValue() {
        return value;
    }

    public static SortOrder fromValue(int value) {
        switch(value) {
            case 0:
                return DATE;
            case 1:
                return AtoZ;
            case 2:
                return DISTANCE;
            case 3:
                return AVG_SPEED;
            case 4:
                return MAX_SPEED;
            case 5:
                return DURATION;
            case 6:
                return RATING;
            default:
                return DATE;
        }
    }

    public static SortOrder fromLabel(Context context, String label) {
        // Labels are matched with exact equals against the current locale's strings, so a label in
        // another language or spelling maps to DATE.
        if (label.equals(context.getString(R.string.date))) {
            return DATE;
        } else if (label.equals(context.getString(R.string.distance))) {
            return DISTANCE;
        } else if (label.equals(context.getString(R.string.avg_speed))) {
            return AVG_SPEED;
        } else if (label.equals(context.getString(R.string.max_speed))) {
            return MAX_SPEED;
        } else if (label.equals(context.getString(R.string.duration))) {
            return DURATION;
        } else if (label.equals(context.getString(R.string.rating))) {
            return RATING;
        } else if (label.equals(context.getString(R.string.capitalised_a_to_z))) {
            return AtoZ;
        }

        return DATE;
    }

    public String getLabel(Context context) {
        // Switches on the stored number rather than the constant, so each case must match the
        // value passed to that constant's constructor.
        switch(value) {
            case 0:
                return context.getString(R.string.date);
            case 1:
                return context.getString(R.string.capitalised_a_to_z);
            case 2:
                return context.getString(R.string.distance);
            case 3:
                return context.getString(R.string.avg_speed);
            case 4:
                return context.getString(R.string.max_speed);
            case 5:
                return context.getString(R.string.duration);
            case 6:
                return context.getString(R.string.rating);
            default:
                return context.getString(R.string.date);
        }
    }

    public static void save(Context c, SortOrder sortOrder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        prefs.edit().putInt("com.telrivik.skitracks.currentsortorder", sortOrder.getValue()).apply();
    }

    public static class DateComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {
            // Ascending by finish time, using the first track's finish time compareTo the
            // second's.
            return o1.getFinishTime().compareTo(o2.getFinishTime());
        }
    }

    public static class DistanceComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {
            double d1 = o1.getTrackMetrics().getDistance();
            double d2 = o2.getTrackMetrics().getDistance();

            // Double.compare gives a total order, sorting NaN after all other values and -0.0
            // before 0.0.
            return Double.compare(d1, d2);
        }
    }

    public static class AvgSpeedComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {


            double d1 = o1.getTrackMetrics().getAverageSpeed();
            double d2 = o2.getTrackMetrics().getAverageSpeed();

            // Only the sign of the difference matters: average speeds 12.5 and 9.0 give 3.5, so
            // the result is 1 and the first track sorts after the second.
            double dif = d1 - d2;

            if (dif < 0)
                return -1;
            else if (dif == 0d)
                return 0;
            else
                return 1;

        }
    }

    public static class MaxSpeedComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {


            double d1 = o1.getTrackMetrics().getMaxSpeed();
            double d2 = o2.getTrackMetrics().getMaxSpeed();

            // Same sign rule as the average-speed comparator, applied to maximum speed.
            double dif = d1 - d2;

            if (dif < 0)
                return -1;
            else if (dif == 0d)
                return 0;
            else
                return 1;

        }
    }

    public static class DurationComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {

            // No moving time is stored for a track, so the total durations are compared.
            double d1 = o1.getTrackMetrics().getDuration();
            double d2 = o2.getTrackMetrics().getDuration();

            return Double.compare(d1, d2);
        }
    }

    public static class RatingComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack track, CCTrack t1) {
            // The difference of the ratings gives the sign: ratings 2 and 5 give -3, so the first
            // track sorts earlier.
            return track.getRating() - t1.getRating();
        }
    }

    public static class NameComparator implements Comparator<CCTrack> {

        @Override
        public int compare(CCTrack o1, CCTrack o2) {
            // Names are first compared ignoring case, and only a tie falls through to
            // case-sensitive compareTo. For example, "run" and "Run" tie at first, then "Run"
            // sorts first because 'R' has a lower char code than 'r'.
            int comparison = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            if (comparison == 0) {
                comparison = o1.getName().compareTo(o2.getName());
            }
            return comparison;
        }
    }
}
