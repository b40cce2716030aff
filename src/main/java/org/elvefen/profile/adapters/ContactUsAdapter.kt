/*
 * Shows contact phone numbers in a RecyclerView. Callers hand a full list to addItems, which swaps
 * the backing list and notifies the view. Each row is bound through ItemViewHolder.
 */
package org.elvefen.profile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.databinding.LayoutProfileContactUsItemBinding

class ContactUsAdapter: RecyclerView.Adapter<ItemViewHolder>() {

    val items = arrayListOf<Contacts>()

    fun addItems(contacts: List<Contacts>) {
        // The old size is read before clearing, so the removal notice covers every previous row,
        // for example 3 removed and then 5 inserted.
        val beforeCount = items.size
        items.clear()
        items.addAll(contacts)
        // The list is replaced, so the old rows are removed before the new ones are inserted
        notifyItemRangeRemoved(0, beforeCount)
        notifyItemRangeInserted(0, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutProfileContactUsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return items.hashCode().toLong()
    }

    /**
     * Each position gets its own view type, so a holder made for one position is never reused for
     * another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
