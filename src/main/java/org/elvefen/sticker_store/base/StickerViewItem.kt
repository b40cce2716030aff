/*
 * Gives every sticker store list item a view type code and an optional sticker pack, and makes it
 * java.io.Serializable.
 */
package org.elvefen.sticker_store.base

import org.elvefen.request.models.StickerPack
import java.io.Serializable

interface StickerViewItem: Serializable {
    val viewType: Int
    val sticker: StickerPack?
    companion object {
        const val INVALID_TYPE = 0
        const val FREE_STICKER = 1
        const val FOR_YOU_STICKER = 2
        const val PAID_STICKER = 3
        const val PREMIUM_STICKER = 4
        const val BANNER = 5
        const val FOR_YOU_STICKER_LIST = 6
        const val MY_STICKERS = 7
        const val STICKER_PACK = 8
        const val STICKER_SEARCH_HISTORY = 9
        const val STICKER_SEARCH_RESULT = 10
    }
}
