package org.elvefen.sticker_store.views.vh

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentFreeStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * Free tab of the sticker store. Call setGlide and setTgsLoader before onViewCreated, which hands
 * them to the adapter once.
 */
class FragmentFreeStickersVh(
    private val callback: BaseStickerInterface,
    private val dragControl: BottomSheetDragControl,
) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null

    fun onViewCreated(b: FragmentFreeStickersBinding) {
        adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(callback = callback, glide = glide, tgsLoader = tgsLoader)
        )
        val manager = LinearLayoutManager(b.root.context)
        b.stickersList.layoutManager = manager
        b.stickersList.adapter = adapter
        b.stickersList.addOnScrollListener(StickerListScrollListener(manager, callback, dragControl))
    }

    fun setAdapterData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun appendData(data: List<StickerViewItem>) {
        adapter?.appendData(data)
    }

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

/**
 * Shared by the store tabs: asks for the next page once the last row shows, and lets the
 * surrounding sheet be dragged only while the list is scrolled to its top.
 */
internal class StickerListScrollListener(
    private val manager: LinearLayoutManager,
    private val callback: BaseStickerInterface,
    private val dragControl: BottomSheetDragControl?,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        dragControl?.setSheetDraggable(!recyclerView.canScrollVertically(-1))
        if (dy <= 0) return
        val total = manager.itemCount
        val last = manager.findLastVisibleItemPosition()
        if (total > 0 && last >= total - 1) {
            callback.onPaginationCallback(total, last)
        }
    }
}
