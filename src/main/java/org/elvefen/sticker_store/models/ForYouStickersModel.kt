/*
 * Holds a For You row with a mutable title and an optional list of entries; its pack defaults to
 * null.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class ForYouStickersModel(
    var title: String,
    val newStickers: List<ForYouStickerModel>?,
    override val sticker: StickerPack? = null,
    override val viewType: Int = StickerViewItem.FOR_YOU_STICKER_LIST
) : StickerViewItem {

    /**
     * Builds a new list on every read: a copy of newStickers, or an empty list when that is null
     * or empty.
     */
    val items: List<StickerViewItem>
        get() {
            val items = mutableListOf<StickerViewItem>()

            if (!newStickers.isNullOrEmpty()) items.addAll(newStickers)

            return items
        }
}
