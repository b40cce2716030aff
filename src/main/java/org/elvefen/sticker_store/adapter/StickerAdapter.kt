/*
 * Holds the sticker store's list of items and turns each one into a view holder chosen by the
 * item's numeric view type, binding items by position. Callers fill it through submitData (full
 * replace) or appendData (adds stickers not already present), and change it through the remove and
 * change methods. Each of these updates the backing list first and then sends the matching
 * RecyclerView notification. Access-status changes are sent as the CHANGE_STATUS payload, so the
 * holder updates only that state instead of doing a full rebind.
 */
package org.elvefen.sticker_store.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.sticker_store.adapter.vh.BannerStickerVh
import org.elvefen.sticker_store.adapter.vh.ForYouStickerListVh
import org.elvefen.sticker_store.adapter.vh.ForYouStickerVh
import org.elvefen.sticker_store.adapter.vh.FreeStickerVh
import org.elvefen.sticker_store.adapter.vh.MyStickerVh
import org.elvefen.sticker_store.adapter.vh.PaidStickerVh
import org.elvefen.sticker_store.adapter.vh.PremiumStickerVh
import org.elvefen.sticker_store.adapter.vh.StickerPackVh
import org.elvefen.sticker_store.adapter.vh.StickerSearchHistoryVh
import org.elvefen.sticker_store.adapter.vh.StickerSearchVh
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.ItemForYouStickerListBinding
import org.thoughtcrime.securesms.databinding.ItemFreeStickerBinding
import org.thoughtcrime.securesms.databinding.ItemPaidStickerBinding
import org.thoughtcrime.securesms.databinding.ItemPremiumStickerBinding
import org.thoughtcrime.securesms.databinding.ItemStickerBannerBinding
import org.thoughtcrime.securesms.databinding.ItemStickerPackBinding
import org.thoughtcrime.securesms.databinding.ItemStickerSearchHistoryBinding
import org.thoughtcrime.securesms.databinding.ItemStickerSearchResultBinding
import org.thoughtcrime.securesms.databinding.StickerItemBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class StickerAdapter(val params: StickerAdapterParams) :
    RecyclerView.Adapter<BaseStickerViewHolder>() {

    /**
     * Only the adapter's methods change this list. The list itself is also returned by getItems.
     */
    private val items = mutableListOf<StickerViewItem>()

    companion object {
        // Partial-update payload that changeItem sends and the payload overload of
        // onBindViewHolder checks for.
        const val CHANGE_STATUS = "change_status"
    }

    /**
     * The holder constructors read isPremiumUser at creation time, so a holder keeps the value it
     * had when it was created.
     */
    data class StickerAdapterParams(
        val callback: BaseStickerInterface,
        val eventListener: EventListener? = null,
        val glide: GlideRequests? = null,
        val tgsLoader: TGSRequestManager? = null,
        var isPremiumUser: Boolean = false
    )


    /**
     * The view type numbers 1 to 10 must match StickerViewItem.viewType. Types 1 and 7 inflate the
     * same free-sticker layout, and type 8 receives eventListener instead of callback. Any other
     * number throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseStickerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            1 -> FreeStickerVh(
                ItemFreeStickerBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader
            )
            2 -> ForYouStickerVh(
                StickerItemBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader
            )
            3 -> PaidStickerVh(
                ItemPaidStickerBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader,
                params.isPremiumUser
            )
            4 -> PremiumStickerVh(
                ItemPremiumStickerBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader,
                params.isPremiumUser
            )

            5 -> BannerStickerVh(
                ItemStickerBannerBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide
            )

            6 -> ForYouStickerListVh(
                ItemForYouStickerListBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader
            )

            7 -> MyStickerVh(
                ItemFreeStickerBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader,
                params.isPremiumUser
            )
            8 -> StickerPackVh(
                ItemStickerPackBinding.inflate(inflater, parent, false),
                params.eventListener,
                params.glide,
                params.tgsLoader
            )

            9 -> StickerSearchHistoryVh(
                ItemStickerSearchHistoryBinding.inflate(inflater, parent, false),
                params.callback
            )

            10 -> StickerSearchVh(
                ItemStickerSearchResultBinding.inflate(inflater, parent, false),
                params.callback,
                params.glide,
                params.tgsLoader
            )

            else -> throw IllegalArgumentException("invalid view type [$viewType]")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseStickerViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * Only the first payload is looked at. CHANGE_STATUS passes the current access status of the
     * sticker, which is null when the item has no sticker, to changeAccessStatus. Any other
     * payload, and an empty payload list, causes a full bind.
     */
    override fun onBindViewHolder(
        holder: BaseStickerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            holder.bind(items[position], position)
            return
        }

        val payload = payloads.first()
        if (payload is String) {
            when(payload) {
                CHANGE_STATUS -> {
                    val accessStatus = items[position].sticker?.accessStatus
                    holder.changeAccessStatus(accessStatus, position)
                }
                else -> holder.bind(items[position], position)
            }
        } else {
            holder.bind(items[position], position)
        }
    }

    /**
     * The holder releases its own resources before RecyclerView's base handling runs.
     */
    override fun onViewRecycled(holder: BaseStickerViewHolder) {
        holder.onViewRecycled()
        super.onViewRecycled(holder)
    }

    interface EventListener {
        fun onStickerLongPress(view: View)
    }

    /**
     * Removes only the first item whose sticker id matches. Items without a sticker never match,
     * and if nothing matches, nothing happens and no notification is sent.
     */
    fun removeItemById(stickerId: Int) {
        var positionToRemove = -1
        for (item in items.withIndex()) {
            if (item.value.sticker?.id == stickerId) {
                positionToRemove = item.index
                break
            }
        }
        if (positionToRemove != -1) {
            items.removeAt(positionToRemove)
            notifyItemRemoved(positionToRemove)
        }
    }

    /**
     * Replaces all items and redraws the whole list, so no item animations run.
     */
    fun submitData(data: List<StickerViewItem>){
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Skips every new item whose sticker id equals that of any item already present. New items are
     * checked only against the existing list, so two matching items inside the same batch are both
     * added. Because null equals null, a new item with no sticker is skipped whenever an existing
     * item also has none. For example, existing ids 1 and 2 plus incoming ids 2 and 3 insert only
     * id 3, at position 2, with a count of 1.
     */
    fun appendData(data: List<StickerViewItem>) {
        val nextList = mutableListOf<StickerViewItem>()
        data.forEach { newItem ->
            var isDuplicated = false
            items.forEach {
                if (it.sticker?.id == newItem.sticker?.id) {
                    isDuplicated = true
                }
            }
            if (!isDuplicated) {
                nextList.add(newItem)
            }
        }
        val previousListSize = items.size
        items.addAll(nextList)
        notifyItemRangeInserted(previousListSize, nextList.size)
    }

    /**
     * Removes the first item equal to item but notifies the position given by the caller, so the
     * caller must pass that item's current index.
     */
    fun removeItem(item: StickerViewItem, position: Int) {
        items.remove(item)
        notifyItemRemoved(position)
    }

    /**
     * Returns the live backing list rather than a copy, so it reflects later changes.
     */
    fun getItems(): List<StickerViewItem> {
        return items
    }

    /**
     * Updates the sticker object in place and then triggers the CHANGE_STATUS partial bind. If the
     * item has no sticker, nothing is stored, but the notification is still sent.
     */
    fun changeItem(position: Int, status: Int) {
        items[position].sticker?.accessStatus = status
        notifyItemChanged(position, StickerAdapter.CHANGE_STATUS)
    }
}
