/*
 * Search screen actions: dismissing an item with an id and position, picking a history title or a
 * result, and running a search on input text.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.request.models.StickerSearchHistoryData
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem

interface StickerSearchViewCallback : BaseStickerInterface {
    fun onDismissBtnPressed(item: StickerViewItem, id: Int, position: Int)
    fun onHistoryItemPressed(title: String)
    fun onSearchItemPressed(data: StickerSearchHistoryData)
    fun search(input: String)
}
