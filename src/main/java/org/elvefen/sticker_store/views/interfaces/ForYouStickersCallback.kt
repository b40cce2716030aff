/*
 * Callback for the For You list, adding a see-all action for a pack type.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.sticker_store.base.BaseStickerInterface

interface ForYouStickersCallback : BaseStickerInterface {
    fun onSeeAllBtnPressed(packType: Int)
}
