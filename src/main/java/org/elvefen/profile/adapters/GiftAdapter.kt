/*
 * Lists received gifts. The membership and isSelf values passed in are applied to every row by
 * GiftAdapterVh, which picks how the giver's avatar is shown.
 */
package org.elvefen.profile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.MembershipType
import org.thoughtcrime.securesms.R

class GiftAdapter(private val membershipType: List<MembershipType>?, private val isSelf: Boolean?): RecyclerView.Adapter<GiftAdapterVh>(){

    /**
     * Callers fill this list directly, and nothing here notifies the view of changes.
     */
    val items = arrayListOf<org.elvefen.request.models.Gift>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftAdapterVh {
        return GiftAdapterVh(
            LayoutInflater.from(parent.context).inflate(R.layout.item_gift_list, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: GiftAdapterVh, position: Int) {
        holder.bind(items[position], membershipType, isSelf)
    }
}
