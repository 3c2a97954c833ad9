/*
 * Mutable holder for a segment, passed between components as a Parcelable. writeToParcel and
 * CREATOR must keep the same field order: id, description, locations, sections. equals and
 * hashCode cover all four fields, so two segments with the same id but different locations are
 * unequal. Changing a segment's lists also changes its hash.
 */
package com.telrivik.skitracks.dataobjects

import android.os.Parcel
import android.os.Parcelable

/**
 * The recorded part of a track: its locations and the lift/run sections detected in them.
 * The id is the track_segment row id; index and segmentId are the same key under the names
 * callers use, so locations and sections are written and read back under one value.
 */
class CCTrackSegment(
    var description: String? = null,
    locations: MutableList<CCTrackLocation> = mutableListOf(),
    var sections: MutableList<CCTrackSection> = mutableListOf()
) : IntHolder(), Parcelable {

    var locations: MutableList<CCTrackLocation> = locations
        /**
         * JvmName renames the property setter for Java callers so it does not clash on the JVM
         * with setLocations below, which takes any List.
         */
        @JvmName("replaceLocations") set

    var index: Int
        get() = id
        set(value) { id = value }

    var segmentId: Int
        get() = id
        set(value) { id = value }

    val sectionsLegacy: List<CCTrackSection>
        get() = sections

    fun setLocations(list: List<CCTrackLocation>) {
        // Copying into a new mutable list means later changes to the caller's list do not reach
        // this segment.
        locations = list.toMutableList()
    }

    /**
     * Unlike setLocations, the given list is stored as is, so the caller and the segment share it.
     */
    fun setSegments(list: MutableList<CCTrackSection>) {
        sections = list
    }

    /**
     * A new list is returned, but the location objects inside it are shared with this segment.
     */
    fun copyLocations(): MutableList<CCTrackLocation> = ArrayList(locations)

    /**
     * Each count walks every section, so an empty sections list gives 0.
     */
    fun countLifts(): Int = sections.count { it.legacyType == SegmentKind.LIFT }

    fun countSkiRuns(): Int = sections.count { it.legacyType == SegmentKind.SKI_RUN }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(description)
        parcel.writeTypedList(locations)
        parcel.writeTypedList(sections)
    }

    override fun equals(other: Any?): Boolean = other is CCTrackSegment && id == other.id &&
            description == other.description && locations == other.locations && sections == other.sections

    override fun hashCode(): Int = ((id * 31 + (description?.hashCode() ?: 0)) * 31 + locations.hashCode()) * 31 + sections.hashCode()

    override fun toString(): String = "CCTrackSegment(id=$id, description=$description, locations=${locations.size}, sections=$sections)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CCTrackSegment> {
            override fun createFromParcel(parcel: Parcel): CCTrackSegment {
                // The id is read first because writeToParcel writes it first. It is assigned after
                // construction because the constructor takes no id.
                val id = parcel.readInt()
                return CCTrackSegment(
                    parcel.readString(),
                    parcel.createTypedArrayList(CCTrackLocation.CREATOR)!!,
                    parcel.createTypedArrayList(CCTrackSection.CREATOR)!!
                ).apply { this.id = id }
            }

            override fun newArray(size: Int): Array<CCTrackSegment?> = arrayOfNulls(size)
        }
    }
}
