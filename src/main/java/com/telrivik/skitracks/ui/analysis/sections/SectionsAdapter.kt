/*
 * Shows a list of analysis sections from a winter activity, with the row layout chosen by the
 * adapter's fixed Mode and the section's type. New data arrives through updateSections, which
 * diffs it against the current list with SectionDiffCallback and sends fine-grained change events.
 * getItemViewType picks one of four view types, onCreateViewHolder inflates the matching layout,
 * and each holder's bind fills the views from the section and the metric/imperial preference.
 * Stable ids and diff identity both come from the section start time. Taps on any row pass the
 * item at the holder's current position to sectionPressed.
 */
package com.telrivik.skitracks.ui.analysis.sections

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.util.toMillis
import app.view.setSafeOnClickListener
import com.telrivik.skitracks.R
import com.telrivik.skitracks.analysis.sections.AnalysisSectionItem
import com.telrivik.skitracks.dataobjects.WinterActivityType
import com.telrivik.skitracks.extensions.altitudeInUnits
import com.telrivik.skitracks.extensions.distanceInUnits
import com.telrivik.skitracks.extensions.speedInUnits
import com.telrivik.skitracks.utils.AppPreferences
import com.telrivik.skitracks.utils.TimeFormats
import java.util.Locale

/**
 * mode is fixed for the adapter's lifetime, so the view type of a position can only change when
 * the list itself changes.
 */
class SectionsAdapter(private val mode: Mode, private val sectionPressed: (AnalysisSectionItem) -> Unit) :
    RecyclerView.Adapter<SectionsAdapter.SectionViewHolder>() {

    /**
     * Holds the currently displayed list; updateSections replaces it whole and never edits it in
     * place.
     */
    private var sections: MutableList<AnalysisSectionItem> = mutableListOf()

    init {
        // RecyclerView throws if stable ids are switched on after observers are registered, so
        // this must run before the adapter is attached.
        setHasStableIds(true)
    }

    fun updateSections(newSections: List<AnalysisSectionItem>) {
        // The new list goes first here because SectionDiffCallback takes its arguments in new, old
        // order.
        val diffCallback = SectionDiffCallback(newSections, sections)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        // The list is swapped before dispatching because the dispatched notify calls can trigger
        // binds that read sections by the new positions.
        sections = newSections.toMutableList()
        diffResult.dispatchUpdatesTo(this)
    }

    enum class Mode {
        ASCENT_DESCENT,
        DISTANCE,
        TIME
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            // Codes 0 to 3 match those from getItemViewType; the three detailed holders share one
            // layout and differ only in what bind writes.
            0 -> LiftViewHolder(inflater.inflate(R.layout.item_section_lift, parent, false))
            1 -> AscentDescentViewHolder(inflater.inflate(R.layout.item_section_detailed, parent, false))
            2 -> TimeViewHolder(inflater.inflate(R.layout.item_section_detailed, parent, false))
            3 -> DistanceViewHolder(inflater.inflate(R.layout.item_section_detailed, parent, false))
            else -> throw IllegalStateException("Unknown view type")
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the start time in milliseconds, so start times are expected to be distinct
        // within one list.
        return sections[position].section.startTime.toMillis()
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(sections[position])
    }

    override fun getItemCount(): Int = sections.size

    // View types: 0 = lift, 1 = ascent/descent, 2 = time, 3 = distance
    override fun getItemViewType(position: Int): Int {
        // In ASCENT_DESCENT mode a ski lift section gives 0 and any other type gives 1. In TIME
        // and DISTANCE modes the type is ignored and every row gives 2 or 3.
        val section = sections[position]
        return when (mode) {
            Mode.ASCENT_DESCENT -> {
                if (section.section.type == WinterActivityType.WINTER_SKI_LIFT) {
                    0
                } else {
                    1
                }
            }
            Mode.TIME -> {
                2
            }
            Mode.DISTANCE -> {
                3
            }
        }
    }

    abstract inner class SectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setSafeOnClickListener {
                // The position is read at click time rather than captured at bind time, so rows
                // that moved after binding still report the right section.
                sectionPressed(sections[adapterPosition])
            }
        }
        abstract fun bind(section: AnalysisSectionItem)
    }

    inner class LiftViewHolder constructor(itemView: View) :
        SectionViewHolder(itemView) {

        override fun bind(section: AnalysisSectionItem) {
            // Lift rows show only the name and the vertical, with no icon or start time.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isl_title).text = section.section.name
            // The vertical is converted to the user's units and rounded to a whole number with the
            // unit label lowercased; for example, 412.6 in metric becomes "413 m".
            itemView.findViewById<AppCompatTextView>(R.id.tv_isl_vertical).text =
                "%.0f %s".format(
                    altitudeInUnits(section.section.metrics.vertical, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.m else R.string.ft)
                        .lowercase(Locale.getDefault())
                )
        }
    }

    abstract inner class DetailedViewHolder constructor(itemView: View) :
        SectionViewHolder(itemView) {

        /**
         * Fills the header shared by all detailed rows. Subclasses call this first and then fill
         * their own two value slots.
         */
        override fun bind(section: AnalysisSectionItem) {
            itemView.findViewById<AppCompatImageView>(R.id.iv_isd_icon)
                .setImageResource(section.activity.iconResource)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_name).text = section.section.name
            // The section's timezone is passed as a Double so the hour and minute appear in the
            // section's local time.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_time).text =
                TimeFormats.formatHourMinute(section.section.startTime, section.timezone.toDouble())
        }
    }

    inner class AscentDescentViewHolder constructor(itemView: View) :
        DetailedViewHolder(itemView) {

        override fun bind(section: AnalysisSectionItem) {
            super.bind(section)

            // Transport sections are labelled as ascent and all others as descent. The slot titles
            // are left as the layout sets them, which is safe because recycled views stay within
            // their own view type.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_title_title).text =
                if (section.section.type.isTransport) {
                    itemView.context.getString(R.string.ascent_caps)
                } else {
                    itemView.context.getString(R.string.descent)
                }
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_max_speed).text =
                "%.1f %s".format(
                    speedInUnits(section.section.metrics.maxSpeed, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.kmh else R.string.mph_caps)
                        .lowercase(Locale.getDefault())
                )
            // The vertical is rounded to whole metres or feet, while speeds keep one decimal
            // place.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_vertical).text =
                "%.0f %s".format(
                    altitudeInUnits(section.section.metrics.vertical, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.m else R.string.ft)
                        .lowercase(Locale.getDefault())
                )
        }
    }

    inner class TimeViewHolder constructor(itemView: View) : DetailedViewHolder(itemView) {

        override fun bind(section: AnalysisSectionItem) {
            super.bind(section)

            // Time mode reuses the detailed layout but relabels both slots: the speed slot shows
            // average speed and the vertical slot shows distance.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_title_title).text =
                itemView.context.getString(R.string.analysis_hour)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_max_speed_title).text =
                itemView.context.getString(R.string.avg_speed)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_max_speed).text =
                "%.1f %s".format(
                    speedInUnits(section.section.metrics.speed, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.kmh else R.string.mph_caps)
                        .lowercase(Locale.getDefault())
                )
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_vertical_title).text =
                itemView.context.getString(R.string.distance)
            // The distance is shown in km or mi with one decimal; for example, 12.345 km becomes
            // "12.3 km". The decimal separator follows the default locale.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_vertical).text =
                "%.1f %s".format(
                    distanceInUnits(section.section.metrics.distance, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.km else R.string.mi)
                        .lowercase(Locale.getDefault())
                )
        }
    }

    inner class DistanceViewHolder constructor(itemView: View) : DetailedViewHolder(itemView) {

        override fun bind(section: AnalysisSectionItem) {
            super.bind(section)

            // Distance mode puts speeds in both slots: maximum speed first, then average speed in
            // the slot the layout uses for vertical.
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_title_title).text =
                itemView.context.getString(R.string.distance)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_max_speed_title).text =
                itemView.context.getString(R.string.max_speed)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_max_speed).text =
                "%.1f %s".format(
                    speedInUnits(section.section.metrics.maxSpeed, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.kmh else R.string.mph_caps)
                        .lowercase(Locale.getDefault())
                )
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_vertical_title).text =
                itemView.context.getString(R.string.avg_speed)
            itemView.findViewById<AppCompatTextView>(R.id.tv_isd_vertical).text =
                "%.1f %s".format(
                    speedInUnits(section.section.metrics.speed, AppPreferences.isMetricUnits()),
                    itemView.context
                        .getString(if (AppPreferences.isMetricUnits()) R.string.kmh else R.string.mph_caps)
                        .lowercase(Locale.getDefault())
                )
        }
    }

    /**
     * Row identity comes from the start time and row content from comparing the section objects
     * with equals.
     */
    class SectionDiffCallback constructor(
        private val newSections: List<AnalysisSectionItem>,
        private val oldSections: List<AnalysisSectionItem>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldSections.size

        override fun getNewListSize(): Int = newSections.size

        /**
         * A section keeping its start time counts as the same row, so changed metrics produce an
         * in-place change rather than a remove and an insert.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            newSections[newItemPosition].section.startTime == oldSections[oldItemPosition].section.startTime

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldSections[oldItemPosition].section == newSections[newItemPosition].section
    }
}
