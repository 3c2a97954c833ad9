/*
 * Builds map markers on a background task at every 15 minutes of elapsed time on a track.
 * doInBackground counts the whole 900-second intervals in the duration and sets each target time
 * from the track's start date. For each target it finds the latest earlier location and the first
 * later one and interpolates a position between them. The list goes to the fragment's
 * onDurationMarkers. A cancelled task returns null, and an empty location list or a duration of
 * 900 seconds or less gives an empty list.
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
import com.telrivik.skitracks.dataobjects.StatType;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DurationMarkerTask extends AsyncTask<TrackTaskParameter, Void, ArrayList<MarkerOptions>> {

	private TrackMode mode;
	private TrackMapFragment callback;

	public DurationMarkerTask(TrackMapFragment callback, TrackMode mode) {
		this.callback = callback;
		this.mode = mode;
	}

	@Override
	protected ArrayList<MarkerOptions> doInBackground(TrackTaskParameter... params) {
		ArrayList<MarkerOptions> durationMarkers = new ArrayList<>();
		TrackTaskParameter param = params[0];
		CCTrack track = param.getTrack();

		List<CCTrackLocation> locations = param.getLocations();

		if (locations.size() > 0) {
			double totalDuration;
			// In recording mode the duration passed with the task sets the marker count instead of
			// the stored track's duration.
			if (mode == TrackMode.RECORDING) {
				totalDuration = param.getDuration();
			} else {
				totalDuration = track.getDuration();
			}

			// one marker every 15 minutes (900 seconds)
			if (totalDuration > 900) {
				double startDate = track.getStartDate();
				// Truncation drops any partial last interval. For example, 2700 s gives 3 markers
				// at start+900, +1800 and +2700, but 2699 s gives 2.
				int numMarkers = (int) (totalDuration / 900);
				double[] markerTimes = new double[numMarkers];

				for (int i = 0; i < numMarkers; i++) {
					markerTimes[i] = ((i + 1) * 900) + startDate;
				}

				CCTrackLocation location;
				CCTrackLocation locationBefore;
				CCTrackLocation locationAfter;
				Bitmap marker = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_time_tag);
				int closeness;
				MarkerOptions mo;
				String title;
				for (int i=0; i < markerTimes.length; i++) {
					if (isCancelled()) return null; // Bail out
					// Reset for each target so the best match from one search does not carry into
					// the next.
					closeness = Integer.MAX_VALUE;
					locationAfter = locationBefore = null;
					double targetTimestamp = markerTimes[i];

					// The scan stops at the first location later than the target. With locations
					// in time order, locationBefore ends as the closest earlier point and
					// locationAfter as the next point after the target.
					loop:
					for (CCTrackLocation qualifyingLoc : locations) {
						double ts = qualifyingLoc.getTimestamp();
						if (ts == targetTimestamp) {
							locationBefore = qualifyingLoc;
							locationAfter = null;
							break;
						} else if (ts < targetTimestamp && (targetTimestamp - ts) < closeness) {
							locationBefore = qualifyingLoc;
							// The gap is kept in whole seconds, and a later point only replaces
							// the current one if its gap is smaller than that truncated value.
							closeness = (int) (targetTimestamp - ts);
						} else if (ts > targetTimestamp) {
							locationAfter = qualifyingLoc;
							if (locationBefore == null) locationBefore = locations.get(0); // range won't contain but at least get a location
							break loop;
						}
					}

					// An exact match, or no later point, uses the earlier location unchanged; two
					// distinct points give a position interpolated at the target time.
					if (locationBefore == null) {
						location = locationAfter; // likely also null
					} else if (locationAfter == null) {
						location = locationBefore;
					} else if (locationAfter.equals(locationBefore)) {
						location = locationAfter;
					} else {
						location = GeoUtils.interpolateByTime(locationBefore, locationAfter, targetTimestamp);
					}

					// The bitmap label shows the elapsed seconds (i+1)*900, so the fourth marker
					// reads 3600 formatted as hours, while the marker's title is set below to its
					// latitude and longitude.
					title = TrackMapFragment.formatHours((i + 1) * 900);
					Bitmap markerBm = BitmapUtils.addLabels(marker, title, TrackMapFragment.formatAxisLabel(StatType.DURATION, (i + 1) * 900));
					mo = new MarkerOptions();
					mo.title(GeoUtils.formatLatitude(CoreApplication.getAppContext().getResources(), location.getLatitude()) + " " +
							GeoUtils.formatLongitude(CoreApplication.getAppContext().getResources(), location.getLongitude()));
					mo.position(new LatLng(location.getLatitude(), location.getLongitude()));
					// The snippet uses the target time truncated to whole seconds, not the chosen
					// location's own timestamp.
					mo.snippet(TimeFormats.formatDateTimeShort((int) targetTimestamp, track.getTz()) + UnitConverter.formatDistance(location.getAltitude()));
					mo.icon(BitmapDescriptorFactory.fromBitmap(markerBm));
					durationMarkers.add(mo);
				}
			}
		}

		return durationMarkers;
	}

	@Override
	protected void onPostExecute(ArrayList<MarkerOptions> result) {
		if (callback != null) {
			callback.onDurationMarkers(result);
		}
	}

}
