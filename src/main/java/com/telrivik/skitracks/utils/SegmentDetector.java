/*
 * Splits a stream of locations into alternating ascending and descending runs by altitude, with
 * hysteresis. addLocation is called once per point, in order. It tracks the most extreme altitude
 * of the current run and that point's index, and switches direction only when the altitude moves
 * back past a threshold from that extreme. A closed run is returned as a SegmentRange at the
 * moment of the switch, and a final call with null returns the run still open.
 */
package com.telrivik.skitracks.utils;

import android.location.Location;

import com.telrivik.skitracks.dataobjects.SegmentDirection;

public class SegmentDetector implements SegmentObserver {

    /**
     * -99999 marks that no point has been seen yet. The first point's altitude replaces it.
     */
    private float               extremeAltitude = -99999;
    private int                 extremeIndex;
    private int                 pointIndex;
    private int                 segmentStart;
    private SegmentDirection    segmentType = SegmentDirection.SEGMENT_UNKNOWN;
    private boolean             fineGrained;

    public  int                 ascentCount;
    public  int                 descentCount;

    SegmentDetector(boolean isFineGrained) {

        this.fineGrained = isFineGrained;
    }

    /**
     * Fine-grained mode needs a drop of 15 or a rise of 25 in altitude to change direction; coarse
     * mode needs 90 either way.
     */
    private float getThreshold(boolean isGoingDown) {

        if (this.fineGrained) {
            return isGoingDown ? 15 : 25;
        } else {
            return 90;
        }
    }

    /**
     * Example, fine-grained, with altitudes 1000, 990, 980, 970, 985, 1000: point 2 is 20 below
     * the first point, so the run becomes descending from 0, and point 3 becomes the new low at
     * index 3. Point 5 is 30 above that low, so SegmentRange(DESCENDING, 0, 3) is returned and the
     * ascending run starts at 3. Returns null when no run closes.
     */
    public SegmentResult addLocation(Location location) {

        SegmentResult segment = null;

        // A null location ends the stream. The open run is returned with count pointIndex -
        // segmentStart, and pointIndex is not advanced.
        if (location == null) {
            // no more points: report the open segment
            return new SegmentRange(this.segmentType, segmentStart, pointIndex - segmentStart);
        }
        else {
            if (this.extremeAltitude == -99999) {
                this.extremeAltitude = (float)location.getAltitude();
            }
            else {
                final float delta = (float)(location.getAltitude() - this.extremeAltitude);
                // Until a direction is known, extremeAltitude stays at the first point's altitude,
                // so every delta is measured from that point.
                if (this.segmentType == SegmentDirection.SEGMENT_UNKNOWN) {
                    // try to determine the initial direction
                    if (delta <= -getThreshold(true)) {
                        this.segmentType = SegmentDirection.SEGMENT_DESCENDING;
                        this.descentCount ++;
                        this.segmentStart = 0;
                        this.extremeIndex = 0;
                    } else if (delta >= getThreshold(false)) {
                        this.segmentType = SegmentDirection.SEGMENT_ASCENDING;
                        this.ascentCount ++;
                        this.segmentStart = 0;
                        this.extremeIndex = 0;
                    }
                } else if (this.segmentType == SegmentDirection.SEGMENT_DESCENDING) {
                    if (location.getAltitude() <= this.extremeAltitude) {
                        this.extremeAltitude = (float)location.getAltitude();
                        this.extremeIndex = pointIndex;
                    } else if (delta >= getThreshold(false)) {
                        this.segmentType = SegmentDirection.SEGMENT_ASCENDING;
                        this.ascentCount ++;
                        segment = new SegmentRange(SegmentDirection.SEGMENT_DESCENDING,
                                segmentStart, this.extremeIndex - this.segmentStart);
                        // The closed run ends at the extreme point and the new run starts there,
                        // so one segment's start plus count equals the next segment's start.
                        this.segmentStart = this.extremeIndex;
                    }
                } else if (this.segmentType == SegmentDirection.SEGMENT_ASCENDING) {
                    if (location.getAltitude() >= this.extremeAltitude) {
                        this.extremeAltitude = (float)location.getAltitude();
                        this.extremeIndex = pointIndex;
                    } else if (delta <= -getThreshold(true)) {
                        this.segmentType = SegmentDirection.SEGMENT_DESCENDING;
                        this.descentCount ++;
                        segment = new SegmentRange(SegmentDirection.SEGMENT_ASCENDING,
                                segmentStart, this.extremeIndex - this.segmentStart);
                        this.segmentStart = this.extremeIndex;
                    }
                }
            }
        }

        pointIndex ++;

        return segment;
    }
}
