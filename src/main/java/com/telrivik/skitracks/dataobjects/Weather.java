/*
 * Lists weather conditions with ids 0 to 6 and converts them to and from keys. keyOf reads the
 * NAMES array by id, and maps built when the enum initialises serve fromId and fromKey.
 */
package com.telrivik.skitracks.dataobjects;

import java.util.HashMap;
import java.util.Map;

public enum Weather {
    UNKNOWN(0),
    SUNNY(1),
    CLOUDY(2),
    RAIN(3),
    SLEET(4),
    SNOW(5),
    PART_CLOUDY(6);

    /**
     * Kept in id order; a new constant needs an entry at the index equal to its id for keyOf to
     * return its name.
     */
    private static String[] NAMES = new String[]{
            "unknown",
            "sunny",
            "cloudy",
            "rain",
            "sleet",
            "snow",
            "part-cloudy"
    };

    private final int id;
    Weather(int id) { this.id = id; }

    private static final Map<Integer, Weather> BY_ID = new HashMap<Integer, Weather>();
    static {
        for (Weather e: values()) {
            BY_ID.put(e.id, e);
        }
    }

    private static final Map<String, Weather> BY_KEY;
    static {
        BY_KEY = new HashMap<String, Weather>();
        for (Weather e: values()) {
            String key = null;

            switch (e) {
                case UNKNOWN:
                    key = "unknown";
                    break;

                case SUNNY:
                    key = "sunny";
                    break;

                case CLOUDY:
                    key = "cloudy";
                    break;

                case RAIN:
                    key = "rain";
                    break;

                case SLEET:
                    key = "sleet";
                    break;

                case SNOW:
                    key = "snow";
                    break;

                case PART_CLOUDY:
                    key = "part-cloudy";
                    break;
            }

            BY_KEY.put(key, e);
        }
    }
    /**
     * Returns null for ids outside 0 to 6. fromKey likewise returns null for a key not in the map,
     * such as "Sunny".
     */
    public static Weather fromId(int id) {
        return BY_ID.get(id);
    }

    public static String keyOf(Weather item) {
        return NAMES[item.id];
    }

    public static Weather fromKey(String key) {
        return BY_KEY.get(key);
    }

    public static int idOf(Weather item) { return item.id; }
}
