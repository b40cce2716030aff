/*
 * Shows one row per weekday with its localized name and its working hours. Each bind maps the
 * stored day key to a string resource and turns the day's status and slots into one block of text.
 */
package org.elvefen.business.worktimesettings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.WeekDay
import org.thoughtcrime.securesms.R

class WorkTimeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Public and mutable. getItemCount reads its size directly, so after changing it the caller
     * must send a notify call itself.
     */
    val items = arrayListOf<WeekDay>()

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_work_time_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        @NonNull holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is ItemViewHolder) {
            populateItemRows(holder, position)
        }
    }

    private fun populateItemRows(viewHolder: ItemViewHolder, position: Int) {
        val item = items[position]
        val currentContext = viewHolder.itemView.context
        // Day keys not in this list fall through and are shown raw. For example, "Monday" with a
        // capital letter is displayed unchanged.
        viewHolder.day.text = when (item.day) {
            "saturday" -> currentContext.getString(R.string.saturday)
            "friday" -> currentContext.getString(R.string.friday)
            "monday" -> currentContext.getString(R.string.monday)
            "tuesday" -> currentContext.getString(R.string.tuesday)
            "sunday" -> currentContext.getString(R.string.sunday)
            "wednesday" -> currentContext.getString(R.string.wednesday)
            "thursday" -> currentContext.getString(R.string.thursday)
            else -> item.day
        }
        // Status decides the hours text. "inactive" shows the closed string, and "active" with
        // null or empty slots shows the everyDay string. Anything else joins the slots as
        // start-end lines, so two slots 09:00-12:00 and 14:00-18:00 become two lines.
        if (item.status == "inactive") {
            viewHolder.workTime.text = currentContext.getString(R.string.closed)
        } else if ((item.status == "active") && item.slots.isNullOrEmpty()) {
            viewHolder.workTime.text = currentContext.getString(R.string.everyDay)
        } else {
            // When slots is null in this branch, the hours text is not assigned at all.
            item.slots?.forEach {
                viewHolder.workTime.text = item.slots.joinToString("\n") { n ->
                    "${n.startTime}-${n.endTime}"
                }
            }
        }
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView never hands a
     * holder made for one position to a different position.
     */
    override fun getItemViewType(position: Int) = position

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var day: TextView = itemView.findViewById(R.id.day)
        var workTime: TextView = itemView.findViewById(R.id.work_time)
    }
}
