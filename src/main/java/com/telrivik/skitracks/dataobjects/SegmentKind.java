/*
 * Lists the kinds a track segment can be classed as, each with a numeric id and a text key, and
 * converts a key or id back to its constant.
 */
package com.telrivik.skitracks.dataobjects;

import java.util.HashMap;
import java.util.Map;

public enum SegmentKind {

    UNKNOWN(0, "unknown"),
    ASCENT(1, "ascent"),
    DESCENT(2, "descent"),
    REST(3, "rest"),
    FLAT(4, "flat"),
    TIME_INTERVAL_1HR(5, "time_interval_1hr"),
    DISTANCE_1(6, "distance1"),
    DISTANCE_5(7, "distance5"),
    SKI_RUN(8, "ski_run"),
    SKI_OFF_PISTE(9, "ski_off_piste"),
    LIFT(10, "ski_lift"),
    SKI_XC(11, "x-country"),
    SNOWSHOE(12, "snowshoe"),
    HIKING(13, "hiking"),
    RESTAURANT(14, "resturant"),
    PICNIC(15, "picnic");

	private final int id;
	private final String key;

	SegmentKind(int id, String key) {
		this.id = id;
		this.key = key;
	}

	private static final Map<Integer, SegmentKind> BY_ID = new HashMap<>();
	static {
		for (SegmentKind e: values()) {
			BY_ID.put(e.id, e);
		}
	}

	public String getKey() { return key; }

	public int getId() { return id; }

	/**
	 * Matches only the exact key strings declared above. "unknown" and any other string give
	 * UNKNOWN, while a null key throws, because a switch on a String calls its hashCode.
	 */
	public static SegmentKind fromKey(final String key) {
		switch (key) {
			case "ascent":
				return ASCENT;
			case "descent":
				return DESCENT;
			case "rest":
				return REST;
			case "flat":
				return FLAT;
			case "time_interval_1hr":
				return TIME_INTERVAL_1HR;
			case "distance1":
				return DISTANCE_1;
			case "distance5":
				return DISTANCE_5;
			case "ski_run":
				return SKI_RUN;
			case "ski_off_piste":
				return SKI_OFF_PISTE;
			case "ski_lift":
				return LIFT;
			case "x-country":
				return SKI_XC;
			case "snowshoe":
				return SNOWSHOE;
            case "hiking":
                return HIKING;
            case "resturant":
                return RESTAURANT;
            case "picnic":
                return PICNIC;

		}
		return SegmentKind.UNKNOWN;
	}

	/**
	 * Returns null for any id outside 0 to 15.
	 */
	public static SegmentKind fromId(final int id) {
		return BY_ID.get(id);
	}

	public static int idOf(SegmentKind item) { return item.id; }
}
