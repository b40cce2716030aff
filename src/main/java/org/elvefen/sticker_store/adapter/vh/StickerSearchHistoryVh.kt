/*
 * Shows one entry of the sticker search history and routes its two taps. bind keeps the
 * StickerSearchHistory in model and shows its title. onClick then needs that model and a callback
 * that is a StickerSearchViewCallback. The dismiss tap passes the entry, its history id and its
 * current adapter position. A tap on the row passes the title to search again.
 */
package org.elvefen.sticker_store.adapter.vh

import android.view.View
import org.elvefen.request.models.StickerSearchHistory
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.StickerSearchViewCallback
import org.thoughtcrime.securesms.databinding.ItemStickerSearchHistoryBinding

/**
 * A past search: a tap searches it again, the dismiss button removes it from the history.
 */
class StickerSearchHistoryVh(
    private val b: ItemStickerSearchHistoryBinding,
    private val callback: BaseStickerInterface
) : BaseStickerViewHolder(b), View.OnClickListener {

    /**
     * Null until the first bind. Clicks before that are ignored.
     */
    private var model: StickerSearchHistory? = null

    init {
        b.root.setOnClickListener(this)
        b.dismiss.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        // Other item types keep the previously stored model.
        if (item !is StickerSearchHistory) return
        model = item
        b.title.text = item.historyData.title
    }

    override fun viewType(): Int = StickerViewItem.STICKER_SEARCH_HISTORY

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {}

    override fun onViewRecycled() {}

    override fun onClick(v: View?) {
        val item = model ?: return
        // If the callback is any other kind of BaseStickerInterface, both taps do nothing.
        val searchCallback = callback as? StickerSearchViewCallback ?: return
        when (v?.id) {
            b.dismiss.id -> {
                // The position is read at click time, so it reflects items removed since bind.
                // NO_POSITION, for a holder that is being removed or not yet laid out, is skipped
                // rather than reported.
                val position = bindingAdapterPosition
                if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    searchCallback.onDismissBtnPressed(item, item.historyData.id, position)
                }
            }

            b.root.id -> searchCallback.onHistoryItemPressed(item.historyData.title)
        }
    }
}
