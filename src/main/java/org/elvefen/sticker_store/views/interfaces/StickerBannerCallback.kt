/*
 * Banner callback with one action for sticker presses and one for search.
 */
package org.elvefen.sticker_store.views.interfaces

import org.elvefen.sticker_store.base.BaseStickerInterface

interface StickerBannerCallback : BaseStickerInterface {
    fun onStickerPressed()
    fun onSearchPressed()
}
