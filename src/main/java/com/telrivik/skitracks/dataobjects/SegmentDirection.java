/*
 * Lists three segment directions, each with a numeric id, indexed by id in a map that is filled
 * when the enum initialises.
 */
package com.telrivik.skitracks.dataobjects;

import java.util.HashMap;
import java.util.Map;

public enum SegmentDirection {
	SEGMENT_UNKNOWN(0),
	SEGMENT_ASCENDING(1),
	SEGMENT_DESCENDING(2);

    private final int id;

    SegmentDirection(int id) {
        this.id = id;
    }

	private static final Map<Integer, SegmentDirection> BY_ID = new HashMap<>();
	static {
		for (SegmentDirection e: values()) {
			BY_ID.put(e.id, e);
		}
	}
}
