/*
 * Wraps a sticker pack as a list item whose view type defaults to 4.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class PremiumStickersModel(
    override val viewType: Int = 4,
    override val sticker: StickerPack
) :
    StickerViewItem
