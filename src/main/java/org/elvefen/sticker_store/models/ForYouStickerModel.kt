/*
 * Holds one required sticker pack as a list item whose viewType defaults to FOR_YOU_STICKER.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class ForYouStickerModel(
    override val viewType: Int = StickerViewItem.FOR_YOU_STICKER,
    override val sticker: StickerPack,
): StickerViewItem
