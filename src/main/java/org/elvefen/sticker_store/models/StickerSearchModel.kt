/*
 * Wraps a nullable sticker pack as a list item whose view type defaults to 10.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class StickerSearchModel(
    override val viewType: Int = 10,
    override val sticker: StickerPack?,
) : StickerViewItem
