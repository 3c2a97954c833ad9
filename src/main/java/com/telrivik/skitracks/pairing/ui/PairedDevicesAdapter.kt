/*
 * Displays paired wearables in a RecyclerView, each row showing an icon, a manufacturer and a
 * model. Callers push a whole new list through setWearables. The adapter diffs that list against
 * the one it holds, swaps the reference, then dispatches change notifications, and
 * onBindViewHolder reads rows from that same list. The device id is the row identity for both the
 * diff callback and the stable ids.
 */
package com.telrivik.skitracks.pairing.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telrivik.skitracks.R
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.pairing.PairedDevice

class PairedDevicesAdapter : RecyclerView.Adapter<PairedDevicesAdapter.WearableViewHolder>() {

    /**
     * Compares two snapshots by position. DiffUtil calls areContentsTheSame only for pairs that
     * areItemsTheSame has matched by id, so a changed manufacturer or model on the same id becomes
     * a change rather than a remove and an insert.
     */
    class WearableDiffCallback(
            private val oldItems: List<PairedDevice>,
            private val newItems: List<PairedDevice>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].id == newItems[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return oldItem.id == newItem.id &&
                    oldItem.manufacturer == newItem.manufacturer &&
                    oldItem.model == newItem.model
        }
    }

    class WearableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(wearable: PairedDevice) {
            val iconRes = wearable.iconFor()
            // When no icon resource matches, the image view is not touched.
            iconRes?.also { itemView.findViewById<AppCompatImageView>(ViewIds.iv_ipd_watch).setImageResource(it) }

            val manufacturerTextView = itemView.findViewById<AppCompatTextView>(ViewIds.tv_ipd_manufacturer)
            manufacturerTextView.text = wearable.manufacturer
            val modelTextView = itemView.findViewById<AppCompatTextView>(ViewIds.tv_ipd_model)
            modelTextView.text = wearable.model
        }

        /**
         * Checks run from specific model strings to the generic WSD match. For example, a model
         * containing WSD-F10 falls through to the last branch and gets the casio_wsd_f30 drawable.
         * Any other manufacturer gets null.
         */
        fun PairedDevice.iconFor(): Int? {
            return when (manufacturer) {
                "CASIO" -> when {
                    model.contains("WSD-F20") -> R.drawable.casio_wsd_f20
                    model.contains("WSD-F30") -> R.drawable.casio_wsd_f30
                    model.contains("WSD-F21") -> R.drawable.casio_wsd_f21hr
                    model.contains("WSD") -> R.drawable.casio_wsd_f30
                    else -> null
                }
                else -> null
            }
        }
    }

    private var wearables = listOf<PairedDevice>()

    init {
        // Stable ids let RecyclerView keep item identity across notifications, so getItemId must
        // depend only on the device id.
        setHasStableIds(true)
    }

    fun setWearables(newWearables: List<PairedDevice>) {
        val diffCallback = WearableDiffCallback(wearables, newWearables)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The diff is computed against the old list before the swap. The swap comes before
        // dispatch so that binds triggered by the notifications read the new list.
        wearables = newWearables
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WearableViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_paired_device, parent, false)
        return WearableViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        return wearables[position].id.hashCode().toLong()
    }

    override fun onBindViewHolder(holder: WearableViewHolder, position: Int) {
        holder.bind(wearables[position])
    }

    override fun getItemCount(): Int = wearables.size
}
