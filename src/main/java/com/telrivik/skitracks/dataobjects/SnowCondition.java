/*
 * Lists snow conditions with ids 0 to 5 and converts them to and from hyphenated keys. keyOf reads
 * the NAMES array by id, and maps built during class initialisation serve the id and key lookups.
 */
package com.telrivik.skitracks.dataobjects;

import java.util.HashMap;
import java.util.Map;

public enum SnowCondition {
	UNKNOWN(0),
	SNOWPOWDER(1),
	SNOWSOFTPACK(2),
	SNOWHARDPACK(3),
	SNOWICY(4),
	SNOWSLUSHY(5);

    /**
     * Positions must match the ids, since keyOf reads this array at index id.
     */
    private static String[] NAMES = new String[]{
            "unknown",
            "snow-powder",
            "snow-soft-pack",
            "snow-hard-pack",
            "snow-icy",
            "snow-slushy"
    };

	private final int id;

	SnowCondition(int id) {
		this.id = id;
	}

	private static final Map<Integer, SnowCondition> BY_ID = new HashMap<>();
	static {
		for (SnowCondition e: values()) {
			BY_ID.put(e.id, e);
		}
	}

	private static final Map<String, SnowCondition> BY_KEY;
	static {
		BY_KEY = new HashMap<String, SnowCondition>();
		for (SnowCondition e: values()) {
			String key = null;

			switch (e) {
				case UNKNOWN:
					key = "unknown";
					break;

				case SNOWPOWDER:
					key = "snow-powder";
					break;

				case SNOWSOFTPACK:
					key = "snow-soft-pack";
					break;

				case SNOWHARDPACK:
					key = "snow-hard-pack";
					break;

				case SNOWICY:
					key = "snow-icy";
					break;

				case SNOWSLUSHY:
					key = "snow-slushy";
					break;
			}

			BY_KEY.put(key, e);
		}
	}
	public static SnowCondition fromId(int id) {
		return BY_ID.get(id);
	}

	public static String keyOf(SnowCondition item) {
		return NAMES[item.id];
	}

	/**
	 * Returns null for any key not in the map, including null.
	 */
	public static SnowCondition fromKey(String key) {
		return BY_KEY.get(key);
	}

	public static int idOf(SnowCondition item) { return item.id; }
}
