/*
 * Actions a sticker list reports back: gifting or buying from a StickerGiftData, and adding a
 * premium sticker with an optional Boolean callback.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.request.models.StickerGiftData
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem

interface FragmentAllStickersCallback : BaseStickerInterface {
    fun onGiftBtnPressed(giftData: StickerGiftData)
    fun onBuyBtnPressed(stickerData: StickerGiftData)
    fun onAddPremiumSticker(item: StickerViewItem, isAdded: ((Boolean) -> Unit)? = null)
}
