/*
 * Actions of a sticker pack screen: saving a pack with its stickers to the database and sharing a
 * pack by name.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.BaseStickerInterface

interface FragmentStickerPackCallBack : BaseStickerInterface {
    fun insertStickerPackToDb(pack: StickerPack, stickers: List<StickerItem>)
    fun shareStickerPack(packName: String)
}
