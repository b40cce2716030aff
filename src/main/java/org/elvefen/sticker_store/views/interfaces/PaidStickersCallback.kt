/*
 * Actions for paid stickers: gifting, buying and adding premium stickers. Buying also carries the
 * list item and, like adding, takes an optional Boolean callback named isAdded.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.request.models.StickerGiftData
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem

interface PaidStickersCallback : BaseStickerInterface {
    fun onGiftBtnPressed(giftData: StickerGiftData)
    fun onBuyBtnPressed(
        stickerData: StickerGiftData,
        item: StickerViewItem,
        isAdded: ((Boolean) -> Unit)? = null
    )

    fun onAddPremiumSticker(item: StickerViewItem, isAdded: ((Boolean) -> Unit)? = null)
}
