/*
 * Wraps a sticker pack as a list item whose view type defaults to 3.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class PaidStickersModel(override val viewType: Int = 3, override val sticker: StickerPack) :
    StickerViewItem
