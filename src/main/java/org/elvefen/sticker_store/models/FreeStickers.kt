/*
 * Holds one required sticker pack as a list item whose viewType defaults to FREE_STICKER.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class FreeStickers(
    override val viewType: Int = StickerViewItem.FREE_STICKER,
    override val sticker: StickerPack
) : StickerViewItem
