/*
 * Gives a section's name from its activity type and the current lift and run counts.
 */
package com.telrivik.skitracks.analysis

import com.telrivik.skitracks.dataobjects.WinterActivityType

fun interface SectionNameProvider {
    fun sectionName(activityType: WinterActivityType, liftCount: Int, runCount: Int): String
}
