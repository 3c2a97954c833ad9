/*
 * Classifies section types along two axes. Direction is given by isAscending and isRun, with
 * isTransport identical to isAscending; kind is given by isAlpine, lift/run against
 * ascent/descent. WINTER_UNKNOWN answers false to every query. Stored keys are constant names, so
 * renaming a constant changes what fromKey matches.
 */
package com.telrivik.skitracks.dataobjects

/**
 * The type of a detected section (track_section.section_type). The key is the constant's name,
 * which is also the text the table's default holds.
 */
enum class WinterActivityType {
    WINTER_UNKNOWN,
    WINTER_SKI_LIFT,
    WINTER_SKI_RUN,
    WINTER_ASCENT,
    WINTER_DESCENT;

    val key: String
        get() = name

    /** Lifts and ascents: the section climbs. */
    val isAscending: Boolean
        get() = this == WINTER_SKI_LIFT || this == WINTER_ASCENT

    val isTransport: Boolean
        get() = isAscending

    val isRun: Boolean
        get() = this == WINTER_SKI_RUN || this == WINTER_DESCENT

    /** Lift/run sections, as against ascent/descent ones. */
    fun isAlpine(): Boolean = this == WINTER_SKI_LIFT || this == WINTER_SKI_RUN

    companion object {
        /** An unknown or null key maps to WINTER_UNKNOWN. */
        @JvmStatic
        fun fromKey(key: String?): WinterActivityType = values().firstOrNull { it.key == key } ?: WINTER_UNKNOWN
    }
}
