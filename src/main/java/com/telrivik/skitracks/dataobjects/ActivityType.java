/*
 * Defines the activity types a track can have, each with a numeric id and an icon drawable, and
 * converts them to and from ids, hyphenated keys and display labels. Static maps filled during
 * class initialisation serve each lookup. Key lookups fall back to SKIING, while id and label
 * lookups return null on a miss. isAlpine splits the types into lift-and-run sports and the rest,
 * and Season uses that split to choose which distance and speed figures to total.
 */
package com.telrivik.skitracks.dataobjects;

import com.telrivik.skitracks.R;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids 0 to 17 are consecutive and match positions in NAMES, while the four cycling types start at
 * 100. UNKNOWN and the cycling types reuse the skiing icon.
 */
public enum ActivityType {
    UNKNOWN(0, R.drawable.activity_skiing_pressed),
    SKIING(1, R.drawable.activity_skiing_pressed),
    SNOWBOARDING(2, R.drawable.activity_snowboard_pressed),
    SNOWMOBILE(3, R.drawable.activity_snowmobile_pressed),
    XCOUNTRY(4, R.drawable.activity_xcountry_pressed),
    SNOWSHOE(5, R.drawable.activity_snowshoe_pressed),
    TELEMARK(6, R.drawable.activity_telemark_pressed),
    MONOSKI(7, R.drawable.activity_monoski_pressed),
    SLEDDING(8, R.drawable.activity_sledding_pressed),
    SITSKI(9, R.drawable.activity_sitski_pressed),
    SNOW_KITING(10, R.drawable.activity_snowkiting_pressed),
    SNOW_BIKE(11, R.drawable.activity_snowbike_pressed),
    DOG_SLEDDING(12, R.drawable.activity_dog_sledding_pressed),
    SKI_TOURING(13, R.drawable.activity_ski_touring_pressed),
    SKI_MOUNTAINEERING(14, R.drawable.activity_ski_mountaineering_pressed),
    ICE_YACHTING(15, R.drawable.activity_ice_yachting_pressed),
    SPLIT_BOARDING(16, R.drawable.activity_splitboarding_pressed),
    FATBIKE(17, R.drawable.activity_fatbike_pressed),
    CYCLEROADRACING(100, R.drawable.activity_skiing_pressed),
    CYCLEROAD(101, R.drawable.activity_skiing_pressed),
    CYCLEMOUNTAINBIKE(102, R.drawable.activity_skiing_pressed),
    CYCLEDOWNHILL(103, R.drawable.activity_skiing_pressed);

    /**
     * Indexed by id in keyOf, so the order must follow ids 0 to 17; the cycling types have no
     * entry.
     */
    private static String[] NAMES = new String[]{
            "unknown",
            "skiing",
            "snowboarding",
            "snowmobile",
            "x-country",
            "snowshoe",
            "telemark",
            "monoski",
            "sledding",
            "sitski",
            "snowkiting",
            "snowbike",
            "dog-sledding",
            "ski-touring",
            "ski-mountaineering",
            "ice-yachting",
            "splitboarding",
            "fatbike",
    };

    private final int id;
    private final int iconResource;

    ActivityType(int id, int iconResource) {
        this.id = id;
        this.iconResource = iconResource;
    }

    /**
     * Filled once when the enum class initialises; a duplicate id would make the later constant
     * replace the earlier one.
     */
    private static final Map<Integer, ActivityType> BY_ID = new HashMap<Integer, ActivityType>();
    static {
        for (ActivityType e: values()) {
            BY_ID.put(e.id, e);
        }
    }

    /**
     * Holds the same keys as NAMES for ids 0 to 17, plus one key for each cycling type, such as
     * "cycle-mb".
     */
    private static final Map<String, ActivityType> BY_KEY;
    static {
        BY_KEY = new HashMap<String, ActivityType>();
        for (ActivityType e: values()) {
            String key = null;

            // A constant left out of this switch would be stored under a null key.
            switch (e) {
                case UNKNOWN:
                    key = "unknown";
                    break;

                case SKIING:
                    key = "skiing";
                    break;

                case SNOWBOARDING:
                    key = "snowboarding";
                    break;

                case SNOWMOBILE:
                    key = "snowmobile";
                    break;

                case XCOUNTRY:
                    key = "x-country";
                    break;

                case MONOSKI:
                    key = "monoski";
                    break;

                case SITSKI:
                    key = "sitski";
                    break;

                case SLEDDING:
                    key = "sledding";
                    break;

                case SNOWSHOE:
                    key = "snowshoe";
                    break;

                case SNOW_BIKE:
                    key = "snowbike";
                    break;

                case SNOW_KITING:
                    key = "snowkiting";
                    break;

                case TELEMARK:
                    key = "telemark";
                    break;

                case DOG_SLEDDING:
                    key = "dog-sledding";
                    break;

                case SKI_TOURING:
                    key = "ski-touring";
                    break;

                case SKI_MOUNTAINEERING:
                    key = "ski-mountaineering";
                    break;

                case ICE_YACHTING:
                    key = "ice-yachting";
                    break;

                case SPLIT_BOARDING:
                    key = "splitboarding";
                    break;

                case FATBIKE:
                    key = "fatbike";
                    break;

                case CYCLEROADRACING:
                    key = "cycle-road-racing";
                    break;

                case CYCLEROAD:
                    key = "cycle-road";
                    break;

                case CYCLEMOUNTAINBIKE:
                    key = "cycle-mb";
                    break;

                case CYCLEDOWNHILL:
                    key = "cycle-downhill";
                    break;
            }

            BY_KEY.put(key, e);
        }
    }

    /**
     * Holds capitalised display names, but UNKNOWN keeps "unknown" and the cycling types reuse
     * their keys. So fromLabel("Skiing") gives SKIING, while fromLabel("skiing") gives null.
     */
    private static final Map<String, ActivityType> BY_LABEL;
    static {
        BY_LABEL = new HashMap<String, ActivityType>();

        for (ActivityType e: values()) {
            String label = null;

            switch (e) {
                case UNKNOWN:
                    label = "unknown";
                    break;

                case SKIING:
                    label = "Skiing";
                    break;

                case SNOWBOARDING:
                    label = "Snowboarding";
                    break;

                case SNOWMOBILE:
                    label = "Snowmobile";
                    break;

                case XCOUNTRY:
                    label = "XC Skiing";
                    break;

                case MONOSKI:
                    label = "Monoski";
                    break;

                case SITSKI:
                    label = "Sitski";
                    break;

                case SLEDDING:
                    label = "Sledding";
                    break;

                case SNOWSHOE:
                    label = "Snowshoe";
                    break;

                case SNOW_BIKE:
                    label = "Snowbike";
                    break;

                case SNOW_KITING:
                    label = "Snowkiting";
                    break;

                case TELEMARK:
                    label = "Telemark";
                    break;

                case DOG_SLEDDING:
                    label = "Dog-sledding";
                    break;

                case SKI_TOURING:
                    label = "Ski-touring";
                    break;

                case SKI_MOUNTAINEERING:
                    label = "Ski-mountaineering";
                    break;

                case ICE_YACHTING:
                    label = "Ice-yachting";
                    break;

                case SPLIT_BOARDING:
                    label = "Splitboarding";
                    break;

                case FATBIKE:
                    label = "Fatbike";
                    break;

                case CYCLEROADRACING:
                    label = "cycle-road-racing";
                    break;

                case CYCLEROAD:
                    label = "cycle-road";
                    break;

                case CYCLEMOUNTAINBIKE:
                    label = "cycle-mb";
                    break;

                case CYCLEDOWNHILL:
                    label = "cycle-downhill";
                    break;

                // Every constant has a case, so this branch is not reached. If it were, the
                // constant would be logged and then stored under a null label.
                default:
                    Timber.d("Found an activity without a case: " + e.id);
                    break;
            }
            BY_LABEL.put(label, e);
        }
    }

    /**
     * Returns null for an id that no constant carries, such as 18 or 99.
     */
    public static ActivityType fromId(int id) {
        return BY_ID.get(id);
    }

    public static ActivityType fromLabel(String label) {
        return BY_LABEL.get(label);
    }

    /**
     * An unrecognised or null key gives SKIING instead of null, so a stored "skiing" and bad input
     * give the same result.
     */
    public static ActivityType fromKey(String key) {
        ActivityType activity = BY_KEY.get(key);

        return (activity == null) ? SKIING : activity;
    }

    /**
     * Ids 0 to 17 index NAMES directly. Ids larger than the array length, which here means the
     * cycling ids from 100 up, return "unknown"; for example, CYCLEROAD (101) gives "unknown".
     */
    public static String keyOf(ActivityType item) {
        if (item.id > NAMES.length) {
            return "unknown";
        }

        return NAMES[item.id];
    }

    public static int idOf(ActivityType item) { return item.id; }

    /** The preference holds the label; an unknown label maps to SKIING, as fromKey does. */
    public static ActivityType fromPreference(String label) {
        ActivityType activity = BY_LABEL.get(label);
        return (activity == null) ? SKIING : activity;
    }

    /**
     * Another name for fromKey, with the same SKIING fallback.
     */
    public static ActivityType from(String key) { return fromKey(key); }

    /** Lift/run activities: sections are detected as lifts and runs rather than ascents and descents. */
    public boolean isRun() { return isAlpine(); }

    /** Descent-only statistics (lifts trimmed out) apply to the lift/run activities. */
    public boolean isAutoTrimEnabled() { return isAlpine(); }

    /**
     * True for 12 of the 22 types, every type except the ten listed: UNKNOWN, SKIING,
     * SNOWBOARDING, TELEMARK, MONOSKI, SLEDDING, SITSKI, SNOW_BIKE and the four cycling types.
     * isRun and isAutoTrimEnabled both return this value.
     */
    public boolean isAlpine() {
        return !this.equals(ActivityType.XCOUNTRY)
                && !this.equals(ActivityType.SNOWSHOE)
                && !this.equals(ActivityType.SNOW_KITING)
                && !this.equals(ActivityType.SNOWMOBILE)
                && !this.equals(ActivityType.DOG_SLEDDING)
                && !this.equals(ActivityType.SKI_TOURING)
                && !this.equals(ActivityType.SKI_MOUNTAINEERING)
                && !this.equals(ActivityType.ICE_YACHTING)
                && !this.equals(ActivityType.SPLIT_BOARDING)
                && !this.equals(ActivityType.FATBIKE);
    }

    /**
     * The drawable resource id given in the constant's declaration.
     */
    public int getIconResource() {
        return iconResource;
    }
}
