/*
 * Builds map markers on a background task at each whole kilometre or mile travelled along a track.
 * doInBackground walks the locations in list order, adds up the distance between neighbouring
 * points, and emits a labelled marker whenever the running total passes one unit. onPostExecute
 * hands the list to the fragment's onDistanceMarkers. A cancelled task returns null, and an empty
 * location list yields an empty list.
 */
package com.telrivik.skitracks.analysismarkers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.StatType;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DistanceMarkerTask extends AsyncTask<TrackTaskParameter, Void, ArrayList<MarkerOptions>> {

	private TrackMapFragment callback;

	public DistanceMarkerTask(TrackMapFragment callback) {
		this.callback = callback;
	}

	@Override
	protected ArrayList<MarkerOptions> doInBackground(TrackTaskParameter... params) {
		// Read once, so every marker in this run uses the same unit system.
		boolean metricUnits = AppPreferences.isMetricUnits();
		TrackTaskParameter param = params[0];

		ArrayList<MarkerOptions> distanceMarkers = new ArrayList<>();
		List<CCTrackLocation> locations = param.getLocations();

		if (locations.size() > 0) {
			double distanceBetweenTicks = metricUnits ? 1000.0 : 1609.344; // one kilometre or one mile, in metres
			double calcDistance = 0;

			// One marker per distance tick
			int i = 0;
			CCTrackLocation prevLoc = null;
			// Decoded once and reused as the base image for every labelled marker.
			Bitmap marker = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_distance_marker);
			String title;
			MarkerOptions mo;
			for (CCTrackLocation loc : locations) {
				if (isCancelled()) return null; // Bail out
				if (prevLoc != null) {
					calcDistance += GeoUtils.distance(prevLoc, loc, true);

					// The comparison is strict, so a total of exactly one unit waits for the next
					// point. For example, with 1000 m ticks and totals of 600 then 1150, marker 1
					// goes on the second point and 150 m carries over. A single step longer than
					// two units still adds only one marker at that point.
					if (calcDistance > distanceBetweenTicks) {
						i++;
						Bitmap markerBm = BitmapUtils.addLabels(marker, String.valueOf(i), TrackMapFragment.formatAxisLabel(StatType.DISTANCE, 0));
						// The title is the unit name in capitals followed by the count, so with
						// metric units the third marker shows the upper-cased km string and 3.
						title = String.format("%s %s", CoreApplication.getAppContext().getResources().getString(metricUnits ? R.string.km : R.string.mi).toUpperCase(), Integer.toString(i));
						mo = new MarkerOptions();
						mo.title(title);
						mo.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
						// The snippet joins the point's short date-time in the track's time zone
						// with its altitude formatted as a distance.
						mo.snippet(TimeFormats.formatDateTimeShort((int) loc.getTimestamp(), param.getTrack().getTz()) + UnitConverter.formatDistance(loc.getAltitude()));
						mo.icon(BitmapDescriptorFactory.fromBitmap(markerBm));
						distanceMarkers.add(mo);
						calcDistance -= distanceBetweenTicks; //reduce distance from last tick.
					}
				}
				// Updated for every point, including the first, so each step measures from the
				// location just before it.
				prevLoc = loc;
			}
		}

		return distanceMarkers;
	}

	@Override
	protected void onPostExecute(ArrayList<MarkerOptions> result) {
		// With no callback the markers are built but not delivered.
		if (callback != null) {
			callback.onDistanceMarkers(result);
		}
	}

}
