/*
 * Wraps a stored search-history entry as a list item, defaulting to view type 9 with no sticker.
 */
package org.elvefen.request.models

import org.elvefen.sticker_store.base.StickerViewItem

data class StickerSearchHistory(
	override val viewType: Int = 9,
	override val sticker: StickerPack? = null,
	val historyData: StickerSearchHistoryData
) : StickerViewItem
