/*
 * Groups tracks into seasons, which are yearly windows whose start month is read from shared
 * preferences (October by default), and keeps totals for each season. buildSeasons asks seasonFor
 * for the window of each track and merges tracks whose windows start at the same time. It then
 * orders both the tracks and the seasons newest first. addTrack adds duration, distance and top
 * speed only for tracks marked for inclusion: descent figures for alpine activities, and all
 * movement for the others.
 */
package com.telrivik.skitracks.dataobjects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class Season {
    public double startTime;
    public double endTime;
    public double maxValue;
    public double totalDistance;
    public double totalDuration;
    public String label;
    public ArrayList<CCTrack> tracks;

    /**
     * Seasons are matched on startTime, which seasonFor gives identically for every date in the
     * same window; an empty list gives an empty result.
     */
    public static ArrayList<Season> buildSeasons(Context context, List<CCTrack> trackList) {
        ArrayList<Season> tempSeasons = new ArrayList<>();

        if (trackList.size() > 0) {
            for (CCTrack track: trackList) {
                Season thisSeason = Season.seasonFor(context, track.getStartDate(), track.getTz());

                boolean done = false;
                for (Season season: tempSeasons) {
                    if (season.startTime == thisSeason.startTime) {
                        done = true;
                        season.addTrack(track);
                        break;
                    }
                }

                if (!done) {
                    thisSeason.addTrack(track);
                    tempSeasons.add(thisSeason);
                }
            }
        }

        for (Season season: tempSeasons) {
            // Sorting ascending by finish time and then reversing puts the track that finished
            // last first.
            Collections.sort(season.tracks, new CCTrack.FinishTimeComparator());
            Collections.reverse(season.tracks); // Most recent on top
        }

        return Season.sortSeasons(tempSeasons);
    }

    /**
     * The track is always added to the list, but the totals change only when it is marked for
     * inclusion. maxValue starts at 0, so it never drops below 0.
     */
    public void addTrack(CCTrack t) {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }

        tracks.add(t);    // Add the track

        if (t.isIncludeInSeason()) {
            // For updating the output to the screen
            double maxToCompare = t.getTrackMetrics().getMaxDescentSpeed();

            if (t.getActivity().isAlpine()) {
                totalDuration += (t.getTrackMetrics().getDuration()) ;     // Summary total duration
                totalDistance += (t.getTrackMetrics().getDistanceDescended());     // Summary total distance
            }
            else {
                totalDuration += (t.getTrackMetrics().getDuration()) ;     // Summary total duration
                totalDistance += (t.getTrackMetrics().getDistanceAscended() + t.getTrackMetrics().getDistanceDescended());     // Summary total distance
                maxToCompare = t.getTrackMetrics().getMaxSpeed();
            }

            maxValue = Math.max(maxToCompare, maxValue);
        }
    }

    public static ArrayList<Season> sortSeasons(ArrayList<Season> seasons) {
        Collections.sort(seasons, new SeasonComparator());
        Collections.reverse(seasons);

        return seasons;
    }

    /**
     * date is in epoch seconds and tz is an offset in seconds, added before the calendar is read
     * in UTC, so the month is the track's local month. Fractions of a second are dropped by the
     * long cast.
     */
    public static Season seasonFor(Context context, double date, int tz) {
        Season season = new Season();

        double dateInSeconds = date;
        double addTime = (double) tz;
        dateInSeconds = dateInSeconds + addTime;

        // Create a calendar with UTC time.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(((long) dateInSeconds) * 1000);

        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);

        int seasonStartMonth = getSeasonStartMonth(context); // Returns an integer offset calendar.MONTH;
        int seasonFinishMonth = getSeasonFinishMonth(context);

        // With the default October start (month 9), a date in March 2020 has month 2, so its
        // season starts on 1 October 2019 at 00:00:00 and is labelled "2019/2020".
        if (seasonStartMonth > currentMonth) {
            currentYear = currentYear - 1;
        }

        int startYear = currentYear;

        calendar.set(currentYear, seasonStartMonth, 1, 0, 0, 0);

        long millis = calendar.getTimeInMillis();
        millis = millis / 1000;
        double startTime = (double) millis;

        // A finish month before the start month lies in the following year: with the defaults a
        // season ends on 30 September 23:59:59 of the year after it starts.
        if (seasonFinishMonth < seasonStartMonth) {
            currentYear = currentYear + 1;
        }

        // Setting day 15 first gives a day that exists in every month, so the calendar doesn't
        // roll into the next month before the jump to the last day.
        calendar.set(currentYear, seasonFinishMonth, 15, 23, 59, 59);  // Up to the 15th of the finish month

        // Now set the date to the end of the month
        calendar.set(calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));

        millis = calendar.getTimeInMillis();
        millis = millis / 1000;
        double endTime = (double) millis;

        season.startTime = startTime;
        season.endTime = endTime;

        // Create a label for the season
        if (startYear != currentYear) {
            season.label = Integer.valueOf(startYear).toString() + "/" + Integer.valueOf(currentYear).toString();
        } else {
            season.label = Integer.valueOf(startYear).toString();
        }

        return season;
    }

    /**
     * Months are the Calendar values 0 to 11. The finish month is the month before the start, and
     * January (0) wraps to December (11); apply writes the change in the background.
     */
    public static void setSeasonStartMonth(Context context, int startMonth) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Compute the finish month
        int finishMonth = startMonth - 1;

        if (finishMonth < 0) {
            finishMonth = Calendar.DECEMBER;
        }

        editor.putInt("season_start_month", startMonth);
        editor.putInt("season_finish_month", finishMonth);
        editor.apply();
    }

    public static int getSeasonStartMonth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("season_start_month", Calendar.OCTOBER);
    }

    private static int getSeasonFinishMonth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("season_finish_month", Calendar.SEPTEMBER);
    }

    /**
     * Orders seasons by start time, ascending; sortSeasons reverses this in place and returns the
     * same list.
     */
    public static class SeasonComparator implements Comparator<Season> {
        @Override
        public int compare(Season s1, Season s2) {
            return Double.compare(s1.startTime, s2.startTime);
        }
    }
 }
