/*
 * Holds one detected run: its direction, the index of its first point and its point count. These
 * are exposed both as public fields and through the SegmentResult getters.
 */
package com.telrivik.skitracks.utils;

import com.telrivik.skitracks.dataobjects.SegmentDirection;

public class SegmentRange implements SegmentResult {

    public SegmentDirection type;
    public int             start;
    public int             count;

    public SegmentRange(SegmentDirection type, int start, int count) {
        this.type  = type;
        this.start = start;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public SegmentDirection getType() {
        return type;
    }
}
