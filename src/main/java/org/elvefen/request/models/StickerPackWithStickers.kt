/*
 * Room relation result that pairs a stored pack with the StickerItem rows whose packName equals
 * the pack's name.
 */
package org.elvefen.request.models

import androidx.room.Embedded
import androidx.room.Relation

data class StickerPackWithStickers(
    @Embedded val pack: StickerPackData,
    @Relation(
        entity = StickerItem::class,
        parentColumn = "name",
        entityColumn = "packName"
    )
    val stickers: List<StickerItem>
)
