/*
 * Callback for premium stickers, which only adds an item and may report a Boolean through isAdded.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem

interface PremiumStickersCallback : BaseStickerInterface {
    fun onAddPremiumSticker(item: StickerViewItem, isAdded: ((Boolean) -> Unit)? = null)
}
