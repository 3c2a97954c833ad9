package com.telrivik.skitracks.utils;

import timber.log.Timber;

import android.content.Context;
import android.location.Location;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackMetricsItem;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.CCTrackSegment;
import com.telrivik.skitracks.dataobjects.SegmentDirection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.recording.lifecycle.SkiRunCompletedReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a stream of GPS locations into running track totals and, for every elapsed time window of
 * windowSize seconds, one smoothed metrics item. Keeps state between calls, so use one instance
 * per recording.
 */
public class MetricsCalculator {
    /**
     * Cumulative 3D distance after each location. Index i matches the i-th location seen, and
     * entry 0 is the seed added for the first location.
     */
    private ArrayList<Double> totalDistanceHistory = new ArrayList<Double>();
    private ArrayList<Double> distanceHistory = new ArrayList<Double>();
    private ArrayList<Double> speedHistory = new ArrayList<Double>();

    private double smoothedAltitude, filteredAltitude, smoothedHorizontalSpeed, smoothedSlope, smoothedGrade;
    private int locationCount = 0;
    public double currentSpeed = 0;
    private double ascentSpeedSum, descentSpeedSum;
    private int ascentStepCount, descentStepCount;
    private double weightedDistance;
    Location firstLocation = null; // first location at start - used for total duration
    Location previousLocation = null;
    private double windowCenterTime = 0.0;
    // Width of the averaging window in seconds
    public float windowSize = 25.0F;

    public enum SlopeState { FLAT, ASCENDING, DESCENDING }
    private boolean speedPeaked;
    private double maxSpeed, speedTrend, smoothedSpeed;
    private ArrayList<Location> trackLocations = new ArrayList<Location>(); // All the current locations that are
    // being used for the algo
    private ArrayList<Location> allLocations = new ArrayList<Location>(); // All the locations we've seen
    private Location windowStart = null; // window start and end location - this defines the window of travel
    // that is used
    private Location windowEnd = null;

    // Detects ascent/descent sections
    public com.telrivik.skitracks.utils.SegmentDetector sectionDetector;

    public MetricsCalculator(boolean isAlpine) {
        SlopeState slopeState = SlopeState.FLAT;

        // Instantiate SegmentDetector for ascent/descent detection
        sectionDetector = new com.telrivik.skitracks.utils.SegmentDetector(isAlpine);
    }

    /**
     * Call once per location, in time order. Totals are accumulated straight into metrics, and the
     * call always returns false. A null location is logged but then dereferenced, so it throws.
     */
    public boolean processLocation(CCTrack track, CCTrackMetrics metrics, CCTrackSegment currentSegment, Location newLocation) {
        if (newLocation == null) {
            Timber.e("Null Location In Algorithm!!!!!!!!!!!!!!!");
        }

        allLocations.add(newLocation);
        trackLocations.add(newLocation);

        double smoothedAlt = 0;

        // Seeds the three history lists with one 0 entry each, so that every history list has
        // exactly locationCount entries after each call. The window code relies on that when it
        // indexes by locationCount.
        if (locationCount == 0) {
            // first time around, initialise variables
            totalDistanceHistory.add(0d);
            distanceHistory.add(0d);
            speedHistory.add(0d);

            firstLocation = newLocation;
            windowStart = newLocation;
            windowEnd = newLocation;

            smoothedAltitude = newLocation.getAltitude();
            // The first window is centred windowSize/2 seconds after the start. With the default
            // 25 s, a track starting at t=1000 s gets its first centre at 1012.5 s.
            windowCenterTime = firstLocation.getTime() / 1000.0 + windowSize / 2.0; // Start at middle of first window
            smoothedAlt = newLocation.getAltitude();
            filteredAltitude = newLocation.getAltitude();
            SlopeState slopeState = SlopeState.FLAT;
            ascentSpeedSum = 0;
            descentSpeedSum = 0;
            ascentStepCount = 0;
            descentStepCount = 0;

            smoothedHorizontalSpeed = 0;

            weightedDistance = 0;
        }
        locationCount++;

        if (previousLocation != null) {
            double newAltitude = newLocation.getAltitude();
            // Clamping only applies to GPS altitude. Barometric altitude may legitimately be zero
            // or negative.
            if (!track.hasBarometer()) {
                // filter out temp negative altitudes (sometimes seen in dome resorts)
                if (newAltitude < 0.0) {
                    newAltitude = 0.0;
                }
                // filter out temp zero altitudes (sometimes seen)
                if (newAltitude == 0.0 && previousLocation.getAltitude() > 200) {
                    newAltitude = previousLocation.getAltitude();
                }
            }
            double previousFilteredAltitude = filteredAltitude;
            // Low-pass filter in which each new reading contributes 10%. For example, a filtered
            // altitude of 1000 m and a reading of 1010 m give 1001 m.
            filteredAltitude = 0.9f * filteredAltitude + (1 - 0.9f) * newAltitude;
            // 1. Calculate duration for speed calculation
            double durationSec = (double) (newLocation.getTime() - previousLocation.getTime()) / 1000.0;

            // 2. Calculate distance
            double locationDistance = GeoUtils.distance(previousLocation, newLocation, true);
            // Smooth horizontal distance with an exponential moving average
            if (locationCount <= 2) {
                smoothedHorizontalSpeed = locationDistance; // Reset on first two points
            } else {
                smoothedHorizontalSpeed = 0.8f * smoothedHorizontalSpeed + (1 - 0.8f) * locationDistance;
            }
            double elevationChange = filteredAltitude - previousFilteredAltitude; // Change in filtered altitude
            // A barometer is trusted directly, so the raw altitude difference replaces the
            // filtered one.
            if (track.hasBarometer()) {
                elevationChange = newLocation.getAltitude() - previousLocation.getAltitude();
            }
            // Slope angle from smoothed horizontal distance and elevation change
            double currentSlopeAngle = Math.atan2(elevationChange, smoothedHorizontalSpeed) * 180.0 / Math.PI;
            smoothedSlope = 0.85f * smoothedSlope + (1 - 0.85f) * currentSlopeAngle;

            // --- Section Detection Logic using SegmentDetector ---
            com.telrivik.skitracks.utils.SegmentResult result = sectionDetector.addLocation(newLocation);
            if (result != null && currentSegment != null) {
                CCTrackSection section = new CCTrackSection();
                // Set section start and finish times from track location timestamps
                List<CCTrackLocation> trackLocations = track.getLocations();
                section.setStartTime(trackLocations.get(result.getStart()).getTimestamp());
                section.setFinishTime(trackLocations.get(result.getStart() + result.getCount()).getTimestamp());
                Context context = CoreApplication.getAppContext();
                if (result.getType() == SegmentDirection.SEGMENT_ASCENDING) {
                    section.setLegacyType(SegmentKind.LIFT);
                    if (track.getActivity().isAlpine()) {
                        // Numbers the new section as one more than the existing count in
                        // currentSegment, to which it is added below.
                        section.setName(context.getString(R.string.lift) + " " + (currentSegment.countLifts() + 1));
                    } else {
                        section.setName(context.getString(R.string.ascent_caps) + " " + (currentSegment.countLifts() + 1));
                    }
                } else {
                    section.setLegacyType(SegmentKind.SKI_RUN);
                    if (track.getActivity().isAlpine()) {
                        section.setName(context.getString(R.string.ski_run) + " " + (currentSegment.countSkiRuns() + 1));
                    } else {
                        section.setName(context.getString(R.string.descent) + " " + (currentSegment.countSkiRuns() + 1));
                    }
                }
                currentSegment.getSections().add(section);

                if(section.getLegacyType() == SegmentKind.SKI_RUN) {
                    SkiRunCompletedReceiver.sendBroadcast(CoreApplication.getAppContext());
                }
            }

            metrics.setAscents(sectionDetector.ascentCount);
            metrics.setDescents(sectionDetector.descentCount);
            // --- End Section Detection Logic ---

            // Limit the elevation change to the horizontal distance
            if (Math.abs(elevationChange) > locationDistance) {
                elevationChange = (elevationChange < 0) ? -locationDistance : locationDistance;
            }

            double segmentDistanceWithElevation = Math.sqrt(locationDistance * locationDistance + elevationChange * elevationChange);

            // 3. Calculate Speed
            if (newLocation.hasSpeed()) {
                currentSpeed = newLocation.getSpeed();
            } else if (durationSec > 0) {
                double rawCalcSpeed = segmentDistanceWithElevation / durationSec; // less stable
                double accel = (rawCalcSpeed - currentSpeed) / durationSec;
                // only set if there hasn't been a massive acceleration spike
                if (accel <= 4.905) {
                    // use a the average speed for a smoother reading
                    currentSpeed = 0.5 * currentSpeed + 0.5 * rawCalcSpeed;
                }
            }

            //------ Save overall max speed in metrics
            if (currentSpeed > metrics.getMaxSpeed()) {
                metrics.setMaxSpeed(currentSpeed);
            }
            //------

            //------ Max - min altitudes
            if (metrics.getMaxAltitude() == -99999) {
                metrics.setMaxAltitude(newAltitude);
                metrics.setMinAltitude(newAltitude);
            } else if (newAltitude > metrics.getMaxAltitude()) {
                metrics.setMaxAltitude(newAltitude);
            } else if (newAltitude < metrics.getMinAltitude()) {
                metrics.setMinAltitude(newAltitude);
            }
            //------

            // Is descending.
            boolean isDescending = elevationChange <= 0;

            //------ Vertical Gain and loss
            if (isDescending) {
                metrics.setVerticalLoss(metrics.getVerticalLoss() + Math.abs(elevationChange));
                metrics.setDistanceDescended(metrics.getDistanceDescended() + segmentDistanceWithElevation);
                descentSpeedSum += currentSpeed;
                descentStepCount++;
            } else {
                metrics.setVerticalGain(metrics.getVerticalGain() + Math.abs(elevationChange));
                metrics.setDistanceAscended(metrics.getDistanceAscended() + segmentDistanceWithElevation);
                ascentSpeedSum += currentSpeed;
                ascentStepCount++;
            }
            //------ Total distance
            metrics.setDistance(metrics.getDistance() + segmentDistanceWithElevation);
            Double d = metrics.getDistance();
            totalDistanceHistory.add(d);
            //------ Distances
            metrics.setProfileDistance(metrics.getProfileDistance() + locationDistance);
            Double p = metrics.getProfileDistance();
            distanceHistory.add(p);
            //-----

            Double s = currentSpeed;
            speedHistory.add(s);

            // Check if above 1km/h
            double speedKmh = currentSpeed * 3600.0 / 1000.0;
            // Distance-weighted running mean over moving samples only. Each step's weight is its
            // 3D distance divided by the moving distance so far, and since the first counted step
            // makes weightedDistance positive, there is no division by zero.
            if (speedKmh >= 1.0) {
                weightedDistance += segmentDistanceWithElevation;
                metrics.setMovingAverageSpeed(metrics.getMovingAverageSpeed()
                                + (currentSpeed - metrics.getMovingAverageSpeed()) * segmentDistanceWithElevation / weightedDistance
                );
            }

            // Grade over the last 10 locations
            int gradeWindowSize = 10; // Average grade over 10 points
            // Compares against the location 9 steps back. Grade is only updated across at least 50
            // m of horizontal travel, so noise on short spans cannot swing the smoothed grade.
            if (allLocations.size() >= gradeWindowSize) {
                Location prevMinute = allLocations.get(allLocations.size() - gradeWindowSize);
                double totalDist = GeoUtils.distance(prevMinute, newLocation, false);
                double deltaElevation = newAltitude - prevMinute.getAltitude();
                double deltaHorizontal = totalDist;
                if (deltaHorizontal >= 50.0) {
                    double gradeAngle = Math.atan2(deltaElevation, deltaHorizontal) * 180.0 / Math.PI; // Calculate slope angle in degrees between -90 and +90
                    smoothedGrade = 0.8f * smoothedGrade + (1 - 0.8f) * gradeAngle;
                }
            }
            if (isDescending) {
                // for desc.
                if (currentSpeed > metrics.getMaxDescentSpeed()) {
                    metrics.setMaxDescentSpeed(currentSpeed);
                }

                if (Math.abs(smoothedGrade) > metrics.getMaxDescentSteepness()) {
                    metrics.setMaxDescentSteepness(Math.abs(smoothedGrade));
                }

                // Vertical speed
                if (currentSpeed > metrics.getMaxVerticalDescentSpeed()) { // max
                    metrics.setMaxVerticalDescentSpeed(currentSpeed);
                }
            } else {
                // for asc.
                if (currentSpeed > metrics.getMaxAscentSpeed()) {
                    metrics.setMaxAscentSpeed(currentSpeed);
                }

                if (Math.abs(smoothedGrade) > metrics.getMaxAscentSteepness()) {
                    metrics.setMaxAscentSteepness(Math.abs(smoothedGrade));
                }

                // Vertical speed
                if (currentSpeed > metrics.getMaxVerticalAscentSpeed()) { // max
                    metrics.setMaxVerticalAscentSpeed(currentSpeed);
                }
            }

            // Emit one metrics item for every window that has fully elapsed
            while ((newLocation.getTime() / 1000.0 - windowCenterTime) > windowSize / 2.0) {
                // Add all locations within the time window to an array list
                // Also get both the real (not extrapolated) locations either side of the middle
                ArrayList<Location> locationsList = new ArrayList<Location>();
                for (Location thisLocation : trackLocations) {
                    double windowPosition = thisLocation.getTime() / 1000.0 - windowCenterTime;

                    // Afterwards windowStart is the last location before the window and windowEnd
                    // is the first one after it. If no location lies past the window, windowEnd
                    // keeps an older value.
                    if (windowPosition < -windowSize / 2.0) {
                        // This location is outside window to left
                        windowStart = null;
                        windowStart = thisLocation;
                    } else if (windowPosition > windowSize / 2.0) {
                        // This location is outside window to right
                        windowEnd = null;
                        windowEnd = thisLocation;
                        break;
                    } else {
                        // This location is inside the window
                        locationsList.add(thisLocation);
                    }
                }

                // Now delete all of the older real locations before the ones at either end of window
                int windowStartIndex = trackLocations.indexOf(windowStart);
                while (windowStartIndex > 0) {
                    trackLocations.remove(0);
                    windowStartIndex--;
                }

                // Calculate time delta from center of window to each end
                double windowStartDelta = windowCenterTime - windowStart.getTime() / 1000.0;
                double windowFinishDelta = windowCenterTime - windowEnd.getTime() / 1000.0;

                // Compute speed (simple moving average)
                int totalElements = 0;
                // Assumes the in-window locations are the most recent ones, and the offset of -1
                // makes the read end one entry before the newest. For example, with locationCount
                // = 20 and 5 in-window locations, speeds are read from indices 14 to 18.
                int firstIndex = locationCount - locationsList.size() - 1;
                int lastIndex = locationCount - 1;
                double filteredSpeed = 0;
                if (locationsList.size() > 0) {
                    for (int i = 0; i < locationsList.size(); i++) {
                        double currentLocSpeed = speedHistory.get(firstIndex + i);
                        filteredSpeed += currentLocSpeed;
                        totalElements++;

                        // Capture the highest speed and set flag
                        if (currentLocSpeed > maxSpeed) {
                            maxSpeed = currentLocSpeed;
                            speedPeaked = true;
                        }
                    }
                    filteredSpeed /= (double) totalElements;
                } else {
                    // fallback
                    double duration = (double) (windowEnd.getTime() - windowStart.getTime()) / 1000.0;
                    double distNoElev = GeoUtils.distance(windowStart, windowEnd, false);
                    // With no fix inside the window, speed is estimated from the bracketing fixes.
                    // Gaps of 1 s or less, or of 60 s or more, give 0, and results below 0.1 m/s
                    // are snapped to 0.
                    if (duration > 1.0 && duration < 60.0) {
                        filteredSpeed = distNoElev / duration;
                        if (filteredSpeed < 0.1) {
                            filteredSpeed = 0.0;
                        }
                    } else {
                        filteredSpeed = 0.0;
                    }
                }

                // Compute altitude (peak)
                double filteredAltitude2 = 0;
                if (locationsList.size() <= 1) {
                    filteredAltitude2 = GeoUtils.mapValue(0.0, windowStartDelta, windowFinishDelta,
                            windowStart.getAltitude(), windowEnd.getAltitude());
                } else {
                    // Use peak value
                    for (Location loc : locationsList) {
                        // The peak search starts from 0, so it only finds the maximum when at
                        // least one altitude in the window is positive. With all negative
                        // altitudes the result stays 0.
                        if (loc.getAltitude() > filteredAltitude2) {
                            filteredAltitude2 = loc.getAltitude();
                        }
                    }
                }

                // Compute distance (linear)
                double startDistance = totalDistanceHistory.get(firstIndex);
                double endDistance = totalDistanceHistory.get(lastIndex);
                double filteredDistance = GeoUtils.mapValue(0.0, windowStartDelta, windowFinishDelta,
                        startDistance, endDistance);

                // Altitude smoothing factor scales with the window size
                double smoothingFactor = GeoUtils.mapValue(windowSize, 10.0, 60.0, 0.85f, 0.0);

                // Clamp the smoothing factor to prevent extreme values
                smoothingFactor = smoothingFactor > 0.85f ? 0.85f : (smoothingFactor < 0.0 ? 0.0 : smoothingFactor);

                smoothedAltitude = smoothingFactor * smoothedAltitude + (1 - smoothingFactor) * filteredAltitude2;


                // Exponential moving average of the speed trend
                final float kSpeed = 0.55f;
                // After a new peak the trend is pulled towards maxSpeed, and the clamp below stops
                // it from overshooting that peak.
                if (speedPeaked) {
                    speedTrend = kSpeed * (maxSpeed - smoothedSpeed) + (1 - kSpeed) * speedTrend;
                } else {
                    speedTrend = kSpeed * (filteredSpeed - smoothedSpeed) + (1 - kSpeed) * speedTrend;
                }
                smoothedSpeed += speedTrend;

                // Never allow smoothedSpeed to go below zero
                if (smoothedSpeed < 0.0) {
                    smoothedSpeed = 0.0;
                    speedTrend = 0.0; // Reset trend when going negative
                } else if (speedPeaked && smoothedSpeed > maxSpeed) {
                    smoothedSpeed = maxSpeed;
                    speedTrend = 0.0; // Reset trend when hitting peak
                    speedPeaked = false;
                }

                CCTrackMetricsItem item = new CCTrackMetricsItem(
                        windowCenterTime, smoothedSpeed, filteredDistance, smoothedAltitude
                );
                metrics.getTrackMetricsItems().add(item);

                // Increment for next item
                windowCenterTime += windowSize;
            }
        } // end if (previousLocation != null)
        double dt = ((double) newLocation.getTime() / 1000.0) - ((double) firstLocation.getTime() / 1000.0);
        metrics.setDuration(dt);
        // average speed over the whole duration
        if (metrics.getDuration() > 0.001) {
            metrics.setAverageSpeed(metrics.getDistance() / metrics.getDuration());
        }
        // This has no lasting effect, because previousLocation is reassigned a few lines below.
        previousLocation = null;

        // Each average divides by the number of descending or ascending steps respectively.
        metrics.setAverageDescentSpeed(descentStepCount > 0 ? descentSpeedSum / (double) descentStepCount : 0.0);
        metrics.setAverageAscentSpeed(ascentStepCount > 0 ? ascentSpeedSum / (double) ascentStepCount : 0.0);
        metrics.setStartAltitude(firstLocation.getAltitude());
        metrics.setFinishAltitude(newLocation.getAltitude());

        // Update previousLocation with current location for next iteration
        previousLocation = newLocation;
        return false;
    }
}
