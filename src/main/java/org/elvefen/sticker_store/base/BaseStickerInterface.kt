/*
 * Declares the callbacks for a pack tap, adding a pack, pagination progress and deleting a
 * sticker.
 */
package org.elvefen.sticker_store.base

interface BaseStickerInterface {
    fun onStickerPackPressed(packName: String)
    fun onAddStickerPackPressed(item: StickerViewItem)
    fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int)
    fun onDeleteBtnPressed(stickerId: Int)
}
