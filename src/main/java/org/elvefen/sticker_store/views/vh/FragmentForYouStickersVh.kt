/*
 * Hosts the vertical For You sticker list, building its StickerAdapter from the glide and TGS
 * loader set beforehand and replacing the whole list through setAdapterData.
 */
package org.elvefen.sticker_store.views.vh

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.ForYouStickersCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentForYouStickersBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class FragmentForYouStickersVh(private val callback: ForYouStickersCallback) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null

    fun onViewCreated(b: FragmentForYouStickersBinding) {
        // Glide and the TGS loader are read only here, so setter calls made later never reach the
        // adapter.
        val params = StickerAdapter.StickerAdapterParams(
            callback = callback,
            glide = glide,
            tgsLoader = tgsLoader
        )
        adapter = StickerAdapter(params)
        b.items.adapter = adapter
        b.items.layoutManager = LinearLayoutManager(b.root.context, RecyclerView.VERTICAL, false)
        // With no item animator, resubmitted data redraws without change animations.
        b.items.itemAnimator = null
    }

    /**
     * Does nothing until onViewCreated has created the adapter.
     */
    fun setAdapterData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun setTgsLoader(tgsLoader: TGSRequestManager) {
        this.tgsLoader = tgsLoader
    }

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }
}
