/*
 * Sets up a vertical, paginated sticker list for a collection screen and passes later data updates
 * and item status changes to its StickerAdapter. Glide and the TGS loader must be set before
 * onViewCreated, because their values are copied into the adapter parameters at that point. Every
 * other method depends on onViewCreated having run.
 */
package org.elvefen.sticker_store.views.vh

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.FragmentAllStickersBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class FragmentAllStickersVh(val callback: BaseStickerInterface) {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null
    /**
     * Bound in onViewCreated; calling setTitle before that throws, since the field is lateinit.
     */
    private lateinit var collectionName: TextView

    fun onViewCreated(b: FragmentAllStickersBinding, isPremium: Boolean, isVerified: Boolean) {
        // Either premium status or verification unlocks premium items in the adapter.
        val adapterParams = StickerAdapter.StickerAdapterParams(
            callback = callback,
            glide = glide,
            tgsLoader = tgsLoader,
            isPremiumUser = isPremium || isVerified,
        )
        adapter = StickerAdapter(adapterParams)
        b.stickersList.adapter = adapter
        val manager = LinearLayoutManager(b.root.context)
        b.stickersList.layoutManager = manager
        collectionName = b.collectionName

        // Add pagination support
        b.stickersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger loading; findLastVisibleItemPosition returns
                // -1 when nothing is visible, and the range check below rules that out.
                if (dy > 0) {
                    val totalItemCount = manager.itemCount
                    val pastVisibleItems = manager.findLastVisibleItemPosition()

                    if (totalItemCount > 0 &&
                        pastVisibleItems >= 0 &&
                        pastVisibleItems < totalItemCount
                    ) {
                        // Load more once the last item is visible
                        if (pastVisibleItems >= totalItemCount - 1) {
                            // Example: with 20 items and position 19 visible, this calls back with
                            // (20, 19). It repeats on each further downward scroll event while the
                            // end stays visible, so the receiver must ignore duplicate calls.
                            callback.onPaginationCallback(totalItemCount, pastVisibleItems)
                        }
                    }
                }
            }
        })
    }

    fun setAdapterData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun appendData(data: List<StickerViewItem>) {
        adapter?.appendData(data)
    }

    /**
     * Changes the status of a single row by adapter position; ignored before onViewCreated.
     */
    fun notifyAdapter(position: Int, status: Int) {
        adapter?.changeItem(position, status)
    }

    fun setTitle(collectionName: String) {
        this.collectionName.text = collectionName
    }

    fun setTgsLoader(tgsLoader: TGSRequestManager) {
        this.tgsLoader = tgsLoader
    }

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }
}
