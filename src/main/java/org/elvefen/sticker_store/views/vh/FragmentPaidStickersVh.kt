/*
 * Wires the paid tab: a linear RecyclerView with a StickerAdapter and the shared scroll listener.
 * The single PaidStickersCallback serves both as the adapter's callback and as the receiver of
 * pagination requests. glide and tgsLoader are captured when the adapter is built, so setting them
 * after onViewCreated has no effect. Every data method is a no-op until onViewCreated has run.
 */
package org.elvefen.sticker_store.views.vh

import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentPaidStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * Paid tab of the sticker store. Call setGlide and setTgsLoader before onViewCreated.
 */
class FragmentPaidStickersVh(
    private val callback: PaidStickersCallback,
    private val dragControl: BottomSheetDragControl,
) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null

    fun onViewCreated(b: FragmentPaidStickersBinding) {
        adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(callback = callback, glide = glide, tgsLoader = tgsLoader)
        )
        val manager = LinearLayoutManager(b.root.context)
        b.stickersList.layoutManager = manager
        b.stickersList.adapter = adapter
        // The listener asks the callback for the next page once the last row is visible while
        // scrolling down, and lets the sheet drag only at the top of the list.
        b.stickersList.addOnScrollListener(StickerListScrollListener(manager, callback, dragControl))
    }

    fun setData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun appendData(data: List<StickerViewItem>) {
        adapter?.appendData(data)
    }

    /**
     * Updates the row at the given adapter position with a new access status, without resubmitting
     * the list.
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
