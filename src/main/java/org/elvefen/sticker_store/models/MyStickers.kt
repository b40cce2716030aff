/*
 * Holds one required sticker pack as a list item whose viewType defaults to MY_STICKERS; the pack
 * is the first constructor parameter.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class MyStickers(
    override val sticker: StickerPack,
    override val viewType: Int = StickerViewItem.MY_STICKERS
): StickerViewItem
