/*
 * Builds a display name for a track by filling placeholders in a user-chosen format string, which
 * defaults to day, session and long season. It finds the track's season among all history seasons,
 * sorts that season's tracks by finish time, and derives a one-based track number, a day number
 * and a session number from the tracks that came earlier. Those numbers, together with date, time
 * and season text, then replace each placeholder found in the format.
 */
package com.telrivik.skitracks.utils

import android.content.Context
import android.preference.PreferenceManager
import com.telrivik.skitracks.R
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.dataobjects.Season
import com.telrivik.skitracks.utils.TimeFormats
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone

class TrackNamer(private val context: Context, private val localTrackStorage: LocalTrackStorage) {

    fun formatTrackName(track: CCTrack): String {
        val res = context.resources
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val defaultFormat = String.format("%s %s %s",
                res.getString(R.string.tracknaming_dayplaceholder),
                res.getString(R.string.tracknaming_sessionplaceholder),
                res.getString(R.string.tracknaming_longseasonplaceholder))
        // The stored preference overrides the default; the non-null assertion relies on getString
        // returning the supplied default when the key is absent.
        var format: String = prefs.getString("track_naming_format_key", defaultFormat)!!

        val thisSeason = Season.seasonFor(context, track.trimmedStart, track.tz!!)
        val seasons = Season.buildSeasons(context, localTrackStorage.getHistoryTracks(false))
        var tracksForSeason: ArrayList<CCTrack>? = null
        var tracksForSeasonIndex = 1
        for (seasonTrack in seasons) {
            // Seasons match by start time. Sorting works in place, so indexOf runs on the sorted
            // list: a track at index 3 becomes track 4, and a track not yet stored becomes size +
            // 1. The track is then removed so it is not counted against itself below.
            if (seasonTrack.startTime == thisSeason.startTime) {
                tracksForSeason = seasonTrack.tracks
                if (tracksForSeason != null) {
                    tracksForSeason = sortTracks(tracksForSeason)
                    tracksForSeasonIndex = if (seasonTrack.tracks.contains(track)) seasonTrack.tracks.indexOf(track) else seasonTrack.tracks.size
                    tracksForSeasonIndex += 1
                }
                tracksForSeason!!.remove(track)
            }
        }

        // Both counters start at 1, so a track with no earlier tracks is day 1 with no session
        // suffix.
        var dayIndex = 1
        var sessionIndex = 1
        if (tracksForSeason != null) {
            val trackFinishCal = Calendar.getInstance()
            // trimmedStart and tz are in seconds, hence the factor of 1000; the calendar uses the
            // track's own offset, so day boundaries follow that offset rather than the device's.
            trackFinishCal.timeInMillis = (track.trimmedStart * 1000).toLong()
            val tz = TimeZone.getDefault()
            tz.rawOffset = track.tz!! * 1000
            trackFinishCal.timeZone = tz

            val trackDay = trackFinishCal.get(Calendar.DAY_OF_MONTH)
            val trackYear = trackFinishCal.get(Calendar.YEAR)
            val trackMonth = trackFinishCal.get(Calendar.MONTH)
            Timber.d("------------")
            var crt: Double
            var lastTrackCal: Calendar? = null
            // Zero never equals a day of month, so the first earlier track on a different day
            // always increments dayIndex.
            var lastTrackDay = 0
            var lastTrackMonth = 0
            var lastTrackYear = 0
            // Count earlier sessions on the same day and earlier distinct days of the season
            for (trackForSeason in tracksForSeason) {
                // Excluded tracks neither count nor update the last-seen day.
                if (!trackForSeason.includeInSeason) continue
                crt = trackForSeason.trimmedStart
                lastTrackCal = Calendar.getInstance()
                lastTrackCal.timeInMillis = (crt * 1000).toLong()
                val trackTz = TimeZone.getDefault()
                trackTz.rawOffset = trackForSeason.tz!! * 1000
                lastTrackCal.timeZone = trackTz

                val seasonTrackDay = lastTrackCal.get(Calendar.DAY_OF_MONTH)
                val seasonTrackMonth = lastTrackCal.get(Calendar.MONTH)
                val seasonTrackYear = lastTrackCal.get(Calendar.YEAR)

                // Walks the list in finish-time order and stops at the first track that does not
                // start before this track.
                if (!lastTrackCal.before(trackFinishCal)) {
                    break
                }

                // Example: earlier tracks on the 5th, the 5th and the 6th, with this track on the
                // 6th: the first 5th makes dayIndex 2, the second 5th matches the last-seen day
                // and changes nothing, and the 6th makes sessionIndex 2, giving day 2, session 2.
                if (trackDay == seasonTrackDay && trackYear == seasonTrackYear && trackMonth == seasonTrackMonth) {
                    Timber.d("Same day. Increment session number")
                    sessionIndex += 1
                } else if (lastTrackDay != seasonTrackDay || lastTrackMonth != seasonTrackMonth || lastTrackYear != seasonTrackYear) {
                    Timber.d("Incrementing Day %d/%d Month %d/%d Year %d/%d", lastTrackDay, seasonTrackDay, lastTrackMonth, seasonTrackMonth, lastTrackYear, seasonTrackYear)
                    dayIndex += 1
                }

                lastTrackDay = seasonTrackDay
                lastTrackMonth = seasonTrackMonth
                lastTrackYear = seasonTrackYear
            }
        }


        var key = res.getString(R.string.tracknaming_starttimeplaceholder)
        if (format.contains(key)) {
            val startTimeStr = TimeFormats.formatHourMinute(track.trimmedStart, track.tz!!.toDouble())
            format = format.replace(key, startTimeStr)
        }

        key = res.getString(R.string.tracknaming_shortdateplaceholder)
        if (format.contains(key)) {
            val shortDate = TimeFormats.formatDateSlashed(track.trimmedStart, track.tz!!.toDouble())
            format = format.replace(key, shortDate)
        }

        key = res.getString(R.string.tracknaming_longdateplaceholder)
        if (format.contains(key)) {
            val longDate = TimeFormats.formatDateLong(track.trimmedStart, track.tz!!.toDouble())
            format = format.replace(key, longDate)
        }

        key = res.getString(R.string.tracknaming_shortseasonplaceholder)
        if (format.contains(key)) {
            // Takes the four characters at indices 5 to 8 of the season label, so the label must
            // be at least nine characters long.
            val shortSeason = thisSeason.label.substring(5, 9)
            format = format.replace(key, shortSeason)
        }

        key = res.getString(R.string.tracknaming_longseasonplaceholder)
        if (format.contains(key)) {
            format = format.replace(key, thisSeason.label)
        }

        key = res.getString(R.string.tracknaming_sessionplaceholder)
        if (format.contains(key)) {
            if (sessionIndex > 1) {
                format = format.replace(key, String.format("%s %d", res.getString(R.string.session), sessionIndex))
            } else if (sessionIndex <= 1) {
                // A first session gets no suffix: the placeholder is removed with one preceding
                // space, so the default format keeps single spacing between day and season.
                format = format.replace(" $key", "").replace(key, "")
            }
        }
        key = res.getString(R.string.tracknaming_trackplaceholder)
        if (format.contains(key)) {
            // Unlike the session number, the track number is always written.
            format = format.replace(key, String.format("%s %d", res.getString(R.string.track), tracksForSeasonIndex))
        }
        key = res.getString(R.string.tracknaming_dayplaceholder)
        if (format.contains(key)) {
            format = format.replace(key, String.format("%s %d", res.getString(R.string.day), dayIndex))
        }

        return format
    }

    /**
     * Sorts in place and returns the same list, so the season's own track list is reordered too.
     */
    private fun sortTracks(tracks: ArrayList<CCTrack>): ArrayList<CCTrack> {
        Collections.sort(tracks, CCTrack.FinishTimeComparator())

        return tracks
    }
}
