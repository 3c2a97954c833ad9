/*
 * Collects the summary figures for one track and carries them across Parcel boundaries. The
 * figures are speeds, distances, altitude extremes and changes, steepness, duration and ascent,
 * descent and lap counts, plus a mutable list of per-item metrics. reset clears the figures so
 * they can be recomputed while the same object is kept. writeToParcel emits an Int, twenty-three
 * Doubles, three Ints, then a count and each item in turn, and
 * TrackMetricsCreator.createFromParcel must read them back in exactly that order. equals and
 * hashCode cover every field including the list, so their results change whenever any var or list
 * element changes.
 */
package com.telrivik.skitracks.dataobjects

import android.os.Parcel
import android.os.Parcelable

class CCTrackMetrics constructor(
        var trackId: Int = 0,
        var maxSpeed: Double = 0.0,
        var maxAscentSpeed: Double = 0.0,
        var maxDescentSpeed: Double = 0.0,
        var movingAverageSpeed: Double = 0.0,
        var averageSpeed: Double = 0.0,
        var averageAscentSpeed: Double = 0.0,
        var averageDescentSpeed: Double = 0.0,
        var distance: Double = 0.0,
        var distanceAscended: Double = 0.0,
        var distanceDescended: Double = 0.0,
        var totalAltitude: Double = 0.0,
        var verticalGain: Double = 0.0,
        var verticalLoss: Double = 0.0,
        var startAltitude: Double = 0.0,
        var finishAltitude: Double = 0.0,
        var maxAltitude: Double = 0.0,
        var minAltitude: Double = 0.0,
        var maxDescentSteepness: Double = 0.0,
        var maxAscentSteepness: Double = 0.0,
        var maxVerticalAscentSpeed: Double = 0.0,
        var maxVerticalDescentSpeed: Double = 0.0,
        var profileDistance: Double = 0.0,
        var duration: Double = 0.0,
        var ascents: Int = 0,
        var descents: Int = 0,
        var laps: Int = 0,
        var trackMetricsItems: MutableList<CCTrackMetricsItem> = mutableListOf()) : IntHolder(), Parcelable {

    /**
     * Resets all metrics except the track id and the metrics items
     */
    fun reset() {
        // Every Double except the two altitude extremes goes back to 0.0 and the three counters to
        // 0, so items from an earlier computation stay in the list unless the caller clears it
        // separately.
        maxSpeed = 0.0
        maxAscentSpeed = 0.0
        maxDescentSpeed = 0.0

        movingAverageSpeed = 0.0
        averageSpeed = 0.0
        averageAscentSpeed = 0.0
        averageDescentSpeed = 0.0

        distance = 0.0
        distanceDescended = 0.0
        distanceAscended = 0.0

        totalAltitude = 0.0
        verticalGain = 0.0
        verticalLoss = 0.0
        startAltitude = 0.0
        finishAltitude = 0.0
        // Both altitude extremes restart at -99999.0 rather than 0.0, so equals, hashCode,
        // toString and any reader see that value right after reset.
        maxAltitude = -99999.0
        minAltitude = -99999.0

        maxDescentSteepness = 0.0
        maxAscentSteepness = 0.0
        maxVerticalAscentSpeed = 0.0
        maxVerticalDescentSpeed = 0.0

        profileDistance = 0.0
        duration = 0.0

        ascents = 0
        descents = 0
        laps = 0
    }

    /**
     * 0 reports that none of the written values is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Checks trackId first, then each Double in declaration order, then the three counters and
     * finally the list, and the first difference ends the check.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is CCTrackMetrics -> false
        trackId != other.trackId -> false
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with the Double.hashCode calls in hashCode.
        java.lang.Double.compare(maxSpeed, other.maxSpeed) != 0 -> false
        java.lang.Double.compare(maxAscentSpeed, other.maxAscentSpeed) != 0 -> false
        java.lang.Double.compare(maxDescentSpeed, other.maxDescentSpeed) != 0 -> false
        java.lang.Double.compare(movingAverageSpeed, other.movingAverageSpeed) != 0 -> false
        java.lang.Double.compare(averageSpeed, other.averageSpeed) != 0 -> false
        java.lang.Double.compare(averageAscentSpeed, other.averageAscentSpeed) != 0 -> false
        java.lang.Double.compare(averageDescentSpeed, other.averageDescentSpeed) != 0 -> false
        java.lang.Double.compare(distance, other.distance) != 0 -> false
        java.lang.Double.compare(distanceAscended, other.distanceAscended) != 0 -> false
        java.lang.Double.compare(distanceDescended, other.distanceDescended) != 0 -> false
        java.lang.Double.compare(totalAltitude, other.totalAltitude) != 0 -> false
        java.lang.Double.compare(verticalGain, other.verticalGain) != 0 -> false
        java.lang.Double.compare(verticalLoss, other.verticalLoss) != 0 -> false
        java.lang.Double.compare(startAltitude, other.startAltitude) != 0 -> false
        java.lang.Double.compare(finishAltitude, other.finishAltitude) != 0 -> false
        java.lang.Double.compare(maxAltitude, other.maxAltitude) != 0 -> false
        java.lang.Double.compare(minAltitude, other.minAltitude) != 0 -> false
        java.lang.Double.compare(maxDescentSteepness, other.maxDescentSteepness) != 0 -> false
        java.lang.Double.compare(maxAscentSteepness, other.maxAscentSteepness) != 0 -> false
        java.lang.Double.compare(maxVerticalAscentSpeed, other.maxVerticalAscentSpeed) != 0 -> false
        java.lang.Double.compare(maxVerticalDescentSpeed, other.maxVerticalDescentSpeed) != 0 -> false
        java.lang.Double.compare(profileDistance, other.profileDistance) != 0 -> false
        java.lang.Double.compare(duration, other.duration) != 0 -> false
        ascents != other.ascents -> false
        descents != other.descents -> false
        laps != other.laps -> false
        // List equality compares element by element in order and relies on each
        // CCTrackMetricsItem's equals, so the same items in a different order make two metrics
        // unequal.
        trackMetricsItems != other.trackMetricsItems -> false
        else -> true
    }

    /**
     * Folds the fields in the same order as equals using the usual 31 multiplier, letting Int
     * overflow wrap silently. Because every field is mutable, an instance stored as a HashMap key
     * or HashSet element can no longer be found once a field or list item changes.
     */
    override fun hashCode(): Int {
        var result = trackId
        result = 31 * result + maxSpeed.hashCode()
        result = 31 * result + maxAscentSpeed.hashCode()
        result = 31 * result + maxDescentSpeed.hashCode()
        result = 31 * result + movingAverageSpeed.hashCode()
        result = 31 * result + averageSpeed.hashCode()
        result = 31 * result + averageAscentSpeed.hashCode()
        result = 31 * result + averageDescentSpeed.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + distanceAscended.hashCode()
        result = 31 * result + distanceDescended.hashCode()
        result = 31 * result + totalAltitude.hashCode()
        result = 31 * result + verticalGain.hashCode()
        result = 31 * result + verticalLoss.hashCode()
        result = 31 * result + startAltitude.hashCode()
        result = 31 * result + finishAltitude.hashCode()
        result = 31 * result + maxAltitude.hashCode()
        result = 31 * result + minAltitude.hashCode()
        result = 31 * result + maxDescentSteepness.hashCode()
        result = 31 * result + maxAscentSteepness.hashCode()
        result = 31 * result + maxVerticalAscentSpeed.hashCode()
        result = 31 * result + maxVerticalDescentSpeed.hashCode()
        result = 31 * result + profileDistance.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + ascents
        result = 31 * result + descents
        result = 31 * result + laps
        result = 31 * result + trackMetricsItems.hashCode()
        return result
    }

    /**
     * The list is printed through its own toString, which prints each CCTrackMetricsItem through
     * that item's toString.
     */
    override fun toString(): String =
            "CCTrackMetrics(" +
                    "trackID=$trackId," +
                    " maxSpeed=$maxSpeed," +
                    " maxAscentSpeed=$maxAscentSpeed," +
                    " maxDescentSpeed=$maxDescentSpeed," +
                    " movingAverageSpeed=$movingAverageSpeed," +
                    " averageSpeed=$averageSpeed," +
                    " averageAscentSpeed=$averageAscentSpeed," +
                    " averageDescentSpeed=$averageDescentSpeed," +
                    " distance=$distance," +
                    " distanceAscended=$distanceAscended," +
                    " distanceDescended=$distanceDescended," +
                    " totalAltitude=$totalAltitude," +
                    " verticalGain=$verticalGain," +
                    " verticalLoss=$verticalLoss," +
                    " startAltitude=$startAltitude," +
                    " finishAltitude=$finishAltitude," +
                    " maxAltitude=$maxAltitude," +
                    " minAltitude=$minAltitude," +
                    " maxDescentSteepness=$maxDescentSteepness," +
                    " maxAscentSteepness=$maxAscentSteepness," +
                    " maxVerticalAscentSpeed=$maxVerticalAscentSpeed," +
                    " maxVerticalDescentSpeed=$maxVerticalDescentSpeed," +
                    " profileDistance=$profileDistance," +
                    " duration=$duration," +
                    " ascents=$ascents," +
                    " descents=$descents," +
                    " laps=$laps," +
                    " mTrackMetricsItems=$trackMetricsItems)"

    /**
     * Writes the fields in constructor order, and the item count goes before the items so
     * createFromParcel can size its list and know how many items to read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(trackId)
        dest.writeDouble(maxSpeed)
        dest.writeDouble(maxAscentSpeed)
        dest.writeDouble(maxDescentSpeed)
        dest.writeDouble(movingAverageSpeed)
        dest.writeDouble(averageSpeed)
        dest.writeDouble(averageAscentSpeed)
        dest.writeDouble(averageDescentSpeed)
        dest.writeDouble(distance)
        dest.writeDouble(distanceAscended)
        dest.writeDouble(distanceDescended)
        dest.writeDouble(totalAltitude)
        dest.writeDouble(verticalGain)
        dest.writeDouble(verticalLoss)
        dest.writeDouble(startAltitude)
        dest.writeDouble(finishAltitude)
        dest.writeDouble(maxAltitude)
        dest.writeDouble(minAltitude)
        dest.writeDouble(maxDescentSteepness)
        dest.writeDouble(maxAscentSteepness)
        dest.writeDouble(maxVerticalAscentSpeed)
        dest.writeDouble(maxVerticalDescentSpeed)
        dest.writeDouble(profileDistance)
        dest.writeDouble(duration)
        dest.writeInt(ascents)
        dest.writeInt(descents)
        dest.writeInt(laps)
        dest.writeInt(trackMetricsItems.size)
        for (mItem in trackMetricsItems) {
            // Each item writes itself inline into the same Parcel with flags 0 rather than the
            // caller's flags. CCTrackMetricsItem.CREATOR must read exactly what this writes, or
            // every following item is misread.
            mItem.writeToParcel(dest, 0)
        }
    }

    /**
     * Track metrics parcel creator
     */
    class TrackMetricsCreator : Parcelable.Creator<CCTrackMetrics> {
        /**
         * Reads into locals in write order first, because Parcel reads are sequential, and the
         * constructor call below then only has to list them positionally.
         */
        override fun createFromParcel(source: Parcel): CCTrackMetrics {
            val trackID = source.readInt()
            val maxSpeed = source.readDouble()
            val maxAscentSpeed = source.readDouble()
            val maxDescentSpeed = source.readDouble()
            val movingAverageSpeed = source.readDouble()
            val averageSpeed = source.readDouble()
            val averageAscentSpeed = source.readDouble()
            val averageDescentSpeed = source.readDouble()
            val distance = source.readDouble()
            val distanceAscended = source.readDouble()
            val distanceDescended = source.readDouble()
            val totalAltitude = source.readDouble()
            val verticalGain = source.readDouble()
            val verticalLoss = source.readDouble()
            val startAltitude = source.readDouble()
            val finishAltitude = source.readDouble()
            val maxAltitude = source.readDouble()
            val minAltitude = source.readDouble()
            val maxDescentSteepness = source.readDouble()
            val maxAscentSteepness = source.readDouble()
            val maxVerticalAscentSpeed = source.readDouble()
            val maxVerticalDescentSpeed = source.readDouble()
            val profileDistance = source.readDouble()
            val duration = source.readDouble()
            val ascents = source.readInt()
            val descents = source.readInt()
            val laps = source.readInt()
            // The count read here sizes the ArrayList, and a negative value, as from a Parcel not
            // produced by writeToParcel, makes the ArrayList constructor throw
            // IllegalArgumentException.
            val metricsItemCount = source.readInt()
            val trackMetricsItems = ArrayList<CCTrackMetricsItem>(metricsItemCount)
            // The range 0..metricsItemCount - 1 is empty when the count is 0, so no items are
            // read; for a count of 3 it reads items 0, 1 and 2, each consuming its own bytes from
            // the Parcel.
            for (i in 0..metricsItemCount - 1) {
                trackMetricsItems.add(CCTrackMetricsItem.CREATOR.createFromParcel(source))
            }

            // The arguments are positional, so their order must match the constructor's parameter
            // order; swapping two Doubles would still compile and silently mix up the fields.
            return CCTrackMetrics(
                    trackID,
                    maxSpeed,
                    maxAscentSpeed,
                    maxDescentSpeed,
                    movingAverageSpeed,
                    averageSpeed,
                    averageAscentSpeed,
                    averageDescentSpeed,
                    distance,
                    distanceAscended,
                    distanceDescended,
                    totalAltitude,
                    verticalGain,
                    verticalLoss,
                    startAltitude,
                    finishAltitude,
                    maxAltitude,
                    minAltitude,
                    maxDescentSteepness,
                    maxAscentSteepness,
                    maxVerticalAscentSpeed,
                    maxVerticalDescentSpeed,
                    profileDistance,
                    duration,
                    ascents,
                    descents,
                    laps,
                    trackMetricsItems)
        }

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<CCTrackMetrics?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CCTrackMetrics> = TrackMetricsCreator()
    }
}
