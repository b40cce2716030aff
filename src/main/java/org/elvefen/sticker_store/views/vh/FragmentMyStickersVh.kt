/*
 * Wires the "my stickers" list: a linear RecyclerView backed by a StickerAdapter, plus the shared
 * scroll listener for paging and sheet dragging. glide and tgsLoader are read only when
 * onViewCreated builds the adapter, so they must be set before it. Values set later do not reach
 * the adapter. setData, appendData and removeStickerById forward to the adapter and do nothing
 * while it is still null.
 */
package org.elvefen.sticker_store.views.vh

import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentMyStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * The user's own packs. Premium packs show a lock unless the user is premium or verified; call
 * setGlide and setTgsLoader before onViewCreated.
 */
class FragmentMyStickersVh(
    private val callback: BaseStickerInterface,
    private val dragControl: BottomSheetDragControl,
) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null

    /**
     * A user counts as premium for the rows if either flag is set. For example, isPremium false
     * and isVerified true still unlocks premium packs.
     */
    fun onViewCreated(b: FragmentMyStickersBinding, isPremium: Boolean, isVerified: Boolean) {
        adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(
                callback = callback,
                glide = glide,
                tgsLoader = tgsLoader,
                isPremiumUser = isPremium || isVerified
            )
        )
        // The same manager is given to the scroll listener, which reads the item count and the
        // last visible position from it.
        val manager = LinearLayoutManager(b.root.context)
        b.stickersList.layoutManager = manager
        b.stickersList.adapter = adapter
        // Each call adds another listener, so onViewCreated is meant to run once per binding.
        b.stickersList.addOnScrollListener(StickerListScrollListener(manager, callback, dragControl))
    }

    fun setData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun appendData(data: List<StickerViewItem>) {
        adapter?.appendData(data)
    }

    /**
     * Removal is by pack id rather than by position, so it does not depend on where the row
     * currently sits.
     */
    fun removeStickerById(stickerId: Int) {
        adapter?.removeItemById(stickerId)
    }

    fun setTgsLoader(tgsLoader: TGSRequestManager) {
        this.tgsLoader = tgsLoader
    }

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }
}
