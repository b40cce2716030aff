/*
 * Keeps an append-only list of Audience rows for a RecyclerView and passes the adapter and the
 * listener to each view holder. onData adds incoming audiences after the current end and announces
 * only that inserted range. removeItem deletes one row and keeps selectedPosition on the same row.
 * A selectedPosition of -1 means no row is selected.
 */
package org.elvefen.targeting.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Audience
import org.elvefen.targeting.view.holders.AudienceInterface
import org.elvefen.targeting.view.holders.SelectAudienceAdapterViewHolder
import org.thoughtcrime.securesms.databinding.LayoutSelectAudienceItemBinding

class SelectAudienceAdapter(
    val listener: AudienceInterface
) : RecyclerView.Adapter<SelectAudienceAdapterViewHolder>() {

    val items: ArrayList<Audience> = ArrayList()
    var selectedPosition = -1

    fun onData(data: ArrayList<Audience>){

        val mItems: ArrayList<Audience> = ArrayList()

        // Only append audiences whose id is not already in the list
        data.forEach { item ->

            var alReadyExists = false

            if (items.isNotEmpty()){

                // Incoming audiences are checked only against rows already held, with one linear
                // scan for each incoming audience.
                for (it in items){

                    if (it.id == item.id){
                        alReadyExists = true
                        break
                    }
                }
            }

            if (!alReadyExists){

                mItems.add(item)
            }
        }

        // Read before addAll so the notified range starts at the first new row; for example, 5
        // existing rows and 2 new ones give the range (5, 2).
        val startIndex = items.size

        items.addAll(mItems)

        notifyItemRangeInserted(startIndex, mItems.size)

    }

    fun removeItem(item: Audience, position: Int){

        items.remove(item)
        // Removing the selected row clears the selection, and removing a row above it shifts the
        // selection up by one; for example, selection 3 with row 1 removed becomes 2.
        if(selectedPosition == position){
            selectedPosition = -1
        }else if(selectedPosition > position){
            selectedPosition -= 1
        }
        notifyItemRemoved(position)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SelectAudienceAdapterViewHolder {

        val binding = LayoutSelectAudienceItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return SelectAudienceAdapterViewHolder(binding, this, listener)
    }

    override fun onBindViewHolder(holder: SelectAudienceAdapterViewHolder, position: Int) {

        holder.bind(items[position], position)
    }

    override fun getItemId(position: Int): Long {
        return items.size.toLong()
    }

    override fun getItemCount(): Int {
        return items.size
    }


}
