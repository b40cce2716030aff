/*
 * Wraps a single sticker as a list item with default view type 8; its parent pack is optional and
 * defaults to null.
 */
package org.elvefen.sticker_store.models

import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem

data class StickerItemModel(
    override val viewType: Int = 8,
    override val sticker: StickerPack? = null,
    val stickerItem: StickerItem
) :
    StickerViewItem
