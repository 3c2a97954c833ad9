/*
 * Read-only view of a detected run: its start index, point count and direction.
 */
package com.telrivik.skitracks.utils;

import com.telrivik.skitracks.dataobjects.SegmentDirection;

public interface SegmentResult {

    int getStart();

    int getCount();

    SegmentDirection getType();
}
