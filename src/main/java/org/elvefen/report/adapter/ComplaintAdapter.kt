/*
 * Generic RecyclerView adapter that shows a fixed list of entries in one complaint-category row
 * layout, leaving row content to the caller's binder and taps to the caller's handler.
 */
package org.elvefen.report.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.R

/**
 * Lists complaint entries; each row is bound by [bindView] and reports taps to [onItemClicked].
 */
class ComplaintAdapter<T>(
    private val items: List<T>,
    private val bindView: (T, View) -> Unit,
    private val onItemClicked: (T) -> Unit
) : RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder>() {

    class ComplaintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplaintViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_complaint_category, parent, false)
        return ComplaintViewHolder(view)
    }

    /**
     * The click listener is set again on every bind so a recycled row reports the item it now
     * shows, not the one it showed before.
     */
    override fun onBindViewHolder(holder: ComplaintViewHolder, position: Int) {
        val item = items[position]
        bindView(item, holder.itemView)
        holder.itemView.setOnClickListener { onItemClicked(item) }
    }

    override fun getItemCount(): Int = items.size
}
