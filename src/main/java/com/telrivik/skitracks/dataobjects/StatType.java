/*
 * Lists four statistic types with ids 0 to 3; fromId maps an id back to its constant and returns
 * null for any other id.
 */
package com.telrivik.skitracks.dataobjects;

import java.util.HashMap;
import java.util.Map;

public enum StatType {
    DISTANCE(0),
    DURATION(1),
    TIME(2),
    ANALYSIS(3);

    private final int id;
    StatType(int id) { this.id = id; }

    private static final Map<Integer,StatType> BY_ID = new HashMap<>();
    static {
        for (StatType e: values()) {
            BY_ID.put(e.id, e);
        }
    }

    public static StatType fromId(int id) {
        return BY_ID.get(id);
    }

    public static int idOf(StatType item) { return item.id; }
}
