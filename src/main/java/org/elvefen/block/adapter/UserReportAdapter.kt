/*
 * The selection is kept as a category id, not a position. This means it survives setData
 * reordering the list. A tap rebinds only the previously checked row and the tapped row, then
 * reports the id to the callback.
 */
package org.elvefen.block.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.block.interfaces.UserReportCallback
import org.elvefen.request.models.UserReportCategory
import org.thoughtcrime.securesms.R

/**
 * The report categories as a single-choice list. A tap selects its row and reports the
 * category's id.
 */
class UserReportAdapter(private val callback: UserReportCallback) :
    RecyclerView.Adapter<UserReportAdapter.ViewHolder>() {

    private val items = ArrayList<UserReportCategory>()
    private var selectedId: Int? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val radio: RadioButton = itemView.findViewById(R.id.radio)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<UserReportCategory>) {
        items.clear()
        items.addAll(data)
        // If the new data no longer contains the selected id, the selection is cleared so no row
        // shows as checked.
        if (items.none { it.id == selectedId }) selectedId = null
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user_report_category, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.radio.isChecked = item.id == selectedId
        holder.itemView.setOnClickListener {
            // This lookup must happen before selectedId changes so the old row can be found. When
            // nothing was selected, it gives -1 and no extra rebind happens.
            val previous = items.indexOfFirst { it.id == selectedId }
            selectedId = item.id
            if (previous >= 0) notifyItemChanged(previous)
            // The position is read at tap time rather than the bound position, so it stays correct
            // if rows moved after binding.
            notifyItemChanged(holder.bindingAdapterPosition)
            callback.selectedCategory(item.id)
        }
    }

    override fun getItemCount(): Int = items.size
}
