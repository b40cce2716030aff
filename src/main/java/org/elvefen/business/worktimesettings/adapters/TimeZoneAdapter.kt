/*
 * Lists time zones and narrows them with a text search. originalItems keeps the full list set by
 * updateItems, while filteredItems is what the rows show. filter rebuilds filteredItems from
 * originalItems each time, so clearing the query restores every item. Both methods notify the
 * RecyclerView of the size change as a tail insert or removal, plus a change of the kept rows.
 */
package org.elvefen.business.worktimesettings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.TimeZone
import org.thoughtcrime.securesms.R
import java.util.Locale

class TimeZoneAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val originalItems = ArrayList<TimeZone>()
    val filteredItems = ArrayList<TimeZone>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_time_zone_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = filteredItems.size

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeZoneText: TextView = itemView.findViewById(R.id.time_zone_text)
        val timeZone: TextView = itemView.findViewById(R.id.time_zone)
    }

    private fun populateItemRows(viewHolder: ItemViewHolder, position: Int) {
        val item = filteredItems[position]
        viewHolder.timeZoneText.text = item.name
        viewHolder.timeZone.text = item.offset
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> populateItemRows(holder, position)
        }
    }

    fun updateItems(newItems: List<TimeZone>) {
        // Read before the lists are cleared, since the notifications below compare the old and new
        // sizes.
        val oldCount = filteredItems.size
        originalItems.clear()
        originalItems.addAll(newItems)
        filteredItems.clear()
        filteredItems.addAll(newItems)

        val newCount = filteredItems.size

        // The size difference is notified as a tail removal or insert, and the rows kept as
        // changed. For example, 10 rows becoming 4 removes 6 rows starting at index 4.
        if (oldCount > newCount) {
            notifyItemRangeRemoved(newCount, oldCount - newCount)
        } else {
            notifyItemRangeInserted(oldCount, newCount - oldCount)
        }
        notifyItemRangeChanged(0, minOf(oldCount, newCount))
    }

    fun filter(query: String) {
        val lowerCaseQuery = query.lowercase(Locale.getDefault())
        val oldCount = filteredItems.size
        filteredItems.clear()

        if (lowerCaseQuery.isEmpty()) {
            filteredItems.addAll(originalItems)
        } else {
            for (item in originalItems) {
                // Matches a lowercased substring of either name or offset; a null field never
                // matches. For example, the query "BER" becomes "ber" and keeps an item named
                // "Berlin".
                if ((item.name?.lowercase(Locale.getDefault())?.contains(lowerCaseQuery) == true) ||
                    (item.offset?.lowercase(Locale.getDefault())?.contains(lowerCaseQuery) == true)) {
                    filteredItems.add(item)
                }
            }
        }

        val newCount = filteredItems.size

        // The rows kept may now hold other items, so they are notified as changed too.
        if (oldCount > newCount) {
            notifyItemRangeRemoved(newCount, oldCount - newCount)
            // For example, 10 rows filtered down to 3 removes 7 rows starting at index 3 and
            // rebinds rows 0 to 2.
            notifyItemRangeChanged(0, newCount)
        } else if (oldCount < newCount) {
            notifyItemRangeInserted(oldCount, newCount - oldCount)
            notifyItemRangeChanged(0, oldCount)
        } else {
            // Same count, items may have changed
            filteredItems.forEachIndexed { index, _ -> notifyItemChanged(index) }
        }
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position;
     * onCreateViewHolder ignores the type and inflates the same layout.
     */
    override fun getItemViewType(position: Int) = position
}
