/*
 * Wires the premium tab: a linear RecyclerView with a StickerAdapter created for the given premium
 * flag, plus the shared scroll listener. premiumStickersCallback receives both row events and
 * pagination requests. The drag control, despite its name stickerBannerCallback, only toggles
 * whether the sheet can be dragged. glide and tgsLoader must be set before onViewCreated, which
 * passes their current values to the adapter.
 */
package org.elvefen.sticker_store.views.vh

import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.PremiumStickersCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentPremiumStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * Premium tab of the sticker store. Rows are locked unless isPremiumUser; call setGlide and
 * setTgsLoader before onViewCreated.
 */
class FragmentPremiumStickersVh(
    private val stickerBannerCallback: BottomSheetDragControl,
    private val premiumStickersCallback: PremiumStickersCallback,
) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null

    /**
     * isPremiumUser is fixed for this adapter. A change of subscription is reflected only after
     * onViewCreated runs again.
     */
    fun onViewCreated(binding: FragmentPremiumStickersBinding, isPremiumUser: Boolean) {
        adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(
                callback = premiumStickersCallback,
                glide = glide,
                tgsLoader = tgsLoader,
                isPremiumUser = isPremiumUser
            )
        )
        val manager = LinearLayoutManager(binding.root.context)
        binding.stickersList.layoutManager = manager
        binding.stickersList.adapter = adapter
        // The list is draggable as part of the sheet only while it cannot scroll further up.
        binding.stickersList.addOnScrollListener(
            StickerListScrollListener(manager, premiumStickersCallback, stickerBannerCallback)
        )
    }

    /**
     * setData replaces the list. appendData adds the next page after the current rows.
     */
    fun setData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun appendData(data: List<StickerViewItem>) {
        adapter?.appendData(data)
    }

    /**
     * Forwards a status change for one row, for example after an add or delete started elsewhere.
     * It is a no-op before onViewCreated.
     */
    fun notifyAdapter(position: Int, status: Int) {
        adapter?.changeItem(position, status)
    }

    fun setTgsLoader(tgsLoader: TGSRequestManager) {
        this.tgsLoader = tgsLoader
    }

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }
}
