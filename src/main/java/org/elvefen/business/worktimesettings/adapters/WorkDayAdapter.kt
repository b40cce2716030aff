/*
 * Shows a day's work time slots as rows with a start time, an end time and a delete button. Time
 * taps are forwarded to the OnTimeSlotClickListener with the row position and whether the start
 * time was tapped. Delete removes the slot from items, updates the rows and then reports the
 * removed index to the listener.
 */
package org.elvefen.business.worktimesettings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.TimeSlot
import org.thoughtcrime.securesms.R

class WorkDayAdapter(private val listener: OnTimeSlotClickListener) : RecyclerView.Adapter<WorkDayAdapter.ItemViewHolder>() {

    var items: ArrayList<TimeSlot> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dsl_preference_work_time_item_single, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val timeSlot = items[position]

        val context = holder.itemView.context

        holder.startTextView.text = ContextCompat.getString(context, R.string.start)
        holder.endTextView.text = ContextCompat.getString(context, R.string.finish_day)

        holder.startTimeTextView.text = timeSlot.startTime
        holder.endTimeTextView.text = timeSlot.endTime

        holder.startTimeTextView.setOnClickListener {
            // The position is captured at bind time, which is why removal rebinds the rows after
            // the removed one.
            listener.onTimeClick(position, true)
        }

        holder.endTimeTextView.setOnClickListener {
            listener.onTimeClick(position, false)
        }

        holder.deleteButton.setOnClickListener {
            // Removal is deferred to a posted task. The row's current position is read when the
            // task runs, and the range check skips a row that has already been removed.
            it.post {
                val current = holder.bindingAdapterPosition
                if (current in 0 until items.size) {
                    items.removeAt(current)
                    notifyItemRemoved(current)
                    // Rebinds the rows that shifted up so their click listeners capture their new
                    // positions; for example, deleting row 1 of 4 rebinds the rows now at 1 and 2.
                    notifyItemRangeChanged(current, items.size)
                    // Receives the index the slot had before removal, after items no longer
                    // contains it.
                    listener.removeWorkTime(current)
                }
            }
        }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val startTextView: TextView = itemView.findViewById(R.id.start)
        val endTextView: TextView = itemView.findViewById(R.id.end)
        val startTimeTextView: TextView = itemView.findViewById(R.id.start_time)
        val endTimeTextView: TextView = itemView.findViewById(R.id.end_time)
        val deleteButton: TextView = itemView.findViewById(R.id.button)
    }
}
