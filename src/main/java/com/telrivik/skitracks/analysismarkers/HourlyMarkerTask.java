/*
 * Builds map markers on a background task at each whole clock hour within a track, using the
 * track's own time-zone offset. computeHourTimes lists the on-the-hour timestamps between the
 * start and end times. interpolateLocation finds a position for each of those times, and
 * doInBackground turns each position it finds into a labelled marker. onPostExecute passes the
 * list to the fragment's onTimeMarkers. A cancelled task returns null, and a track with no
 * locations gives an empty list.
 */
package com.telrivik.skitracks.analysismarkers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.analysismarkers.TrackMapFragment.TrackMode;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class HourlyMarkerTask extends AsyncTask<TrackTaskParameter, Void, ArrayList<MarkerOptions>> {

	private TrackMode mode;
	private TrackMapFragment callback;

	public HourlyMarkerTask(TrackMapFragment callback, TrackMode mode) {
		this.callback = callback;
		this.mode = mode;
	}

	/**
	 * Computes an array of Unix time values corresponding to the first and every subsequent hour(o'clock) that
	 * is after the starting time and before the ending time, all during the track time span.
	 *
	 * @param startTime Track start time.
	 * @param endTime Track end time.
	 * @param timezone Timezone (in offset in seconds).
	 * @return An array of Unix time values.
	 */
	protected ArrayList<Double> computeHourTimes(double startTime, double endTime, int timezone) {
		ArrayList<Double> hourTimes = new ArrayList<>();
		Calendar startCal = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		// The offset arrives in seconds and Calendar works in milliseconds, so it is multiplied by
		// 1000; the start time is converted from seconds the same way.
		tz.setRawOffset(timezone * 1000);
		startCal.setTimeZone(tz);
		startCal.setTimeInMillis((long) (startTime * 1000.0));

		int hour = startCal.get(Calendar.HOUR_OF_DAY);
		int startMinutes = startCal.get(Calendar.MINUTE);
		int startSeconds = startCal.get(Calendar.SECOND);

		// Seconds past the hour at the start. For example, a local start of 10:42:15 gives
		// 42*60+15 = 2535, so the first mark is 3600-2535 = 1065 s later, at 11:00:00.
		int startSecondsElapsed = (startMinutes * 60) + startSeconds;
		double nextHour;
		if (startSecondsElapsed > 0) {
			nextHour = startTime + (3600 - startSecondsElapsed);
			hour += 1;
		} else {
			// A start exactly on the hour skips that hour and uses the next one.
			nextHour = startTime + 3600;
		}

		// The first mark is kept only if it falls strictly before the end time.
		if (nextHour < endTime) {
			hourTimes.add(nextHour); // first full hour after the start time

			// Adds another mark while a further hour still fits before the end. For a start of
			// 10:42:15 and an end of 13:30 this gives 11:00, 12:00 and 13:00, then stops because
			// 13:00 is not before 12:30; a mark exactly at the end is never added.
			while (nextHour < (endTime - 3600)) {
				nextHour += 3600;
				hour += 1;
				if (hour >= 24) hour -= (hour / 24) * 24; // whole days
				hourTimes.add(nextHour);
			}
		}

		return hourTimes;
	}

	/**
	 * Interpolates a location that falls between two other locations(best fit) or the ones before and after but
	 * not contained within.
	 */
	protected CCTrackLocation interpolateLocation(List<CCTrackLocation> locations, double targetTimestamp) {
		// Returns null when the list is empty. If a later point appears before any earlier one,
		// the first location stands in as the earlier end.
		CCTrackLocation location;
		CCTrackLocation locationBefore = null;
		CCTrackLocation locationAfter = null;
		int closeness = Integer.MAX_VALUE;

		loop:
		for (CCTrackLocation qualifyingLoc : locations) {
			double ts = qualifyingLoc.getTimestamp();
			// An exact match ends the search, and clearing locationAfter makes the method return
			// that point unchanged.
			if (ts == targetTimestamp) {
				locationBefore = qualifyingLoc;
				locationAfter = null;
				break;
			} else if ((ts < targetTimestamp) && ((targetTimestamp - ts) < closeness)) {
				locationBefore = qualifyingLoc;
				closeness = (int) (targetTimestamp - ts);
			} else if (ts > targetTimestamp) {
				locationAfter = qualifyingLoc;
				if (locationBefore == null) locationBefore = locations.get(0); // range won't contain but at least get a location
				break loop;
			}
		}

		if (locationBefore == null) {
			location = locationAfter; // likely also null
		} else if (locationAfter == null) {
			location = locationBefore;
		} else if (locationAfter.equals(locationBefore)) {
			location = locationAfter;
		} else {
			location = GeoUtils.interpolateByTime(locationBefore, locationAfter, targetTimestamp);
		}

		return location;
	}

	@Override
	protected ArrayList<MarkerOptions> doInBackground(TrackTaskParameter... params) {
		TrackTaskParameter param = params[0];
		CCTrack track = param.getTrack();

		ArrayList<MarkerOptions> hourMarkers = new ArrayList<>();
		List<CCTrackLocation> locations = param.getLocations();

		if (locations.size() == 0) {
			return hourMarkers; // Bail out without data
		}

		double lastTime;
		// Non-recording tracks end at their finish date; while recording, the end is the start
		// date plus the duration passed with the task.
		if (mode != TrackMode.RECORDING) {
			lastTime = track.getFinishDate();
		} else {
			lastTime = track.getStartDate() + param.getDuration();
		}

		ArrayList<Double> hourTimes = this.computeHourTimes(track.getStartDate(), lastTime, track.getTz());

		if (hourTimes.size() > 0) {
			CCTrackLocation location;
			MarkerOptions mo;
			Bitmap hourMarker = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_time_tag);
			for (Double ts : hourTimes) {
				if (isCancelled()) return null; // Bail out
				location = interpolateLocation(locations, ts);
				// An hour with no location found is skipped and the remaining hours are still
				// processed.
				if (location == null) {
					continue;
				}

				// The bitmap carries a single label, the hour formatted in the track's time zone.
				Bitmap hourMarkerBm = BitmapUtils.addLabels(hourMarker, TimeFormats.formatHour(ts, track.getTz()), null);
				mo = new MarkerOptions();
				mo.title(GeoUtils.formatLatitude(CoreApplication.getAppContext().getResources(), location.getLatitude()) + " " +
						GeoUtils.formatLongitude(CoreApplication.getAppContext().getResources(), location.getLongitude()));
				mo.position(new LatLng(location.getLatitude(), location.getLongitude()));
				// The snippet uses the hour timestamp itself, not the interpolated location's
				// timestamp.
				mo.snippet(TimeFormats.formatDateTimeShort(ts, track.getTz()) + UnitConverter.formatDistance(location.getAltitude()));
				mo.icon(BitmapDescriptorFactory.fromBitmap(hourMarkerBm));
				hourMarkers.add(mo);
			}
		}

		return hourMarkers;
	}

	@Override
	protected void onPostExecute(ArrayList<MarkerOptions> result) {
		// With no callback the markers are built but not delivered.
		if (callback != null) {
			callback.onTimeMarkers(result);
		}
	}

}
