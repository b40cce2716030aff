/*
 * Store banner with title, description, an optional button, file path, type, destination link and
 * the sticker pack it shows, exposed as a StickerViewItem.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName
import org.elvefen.sticker_store.base.StickerViewItem

data class Banner(
    val id: Int,
    val title: String?,
    val description: String?,
    val button: Button?,
    val filePath: String?,
    val type: String?,
    @SerializedName("destination_url")
    val destinationUrl: String?,
    override val sticker: StickerPack,
) : StickerViewItem {
    /**
     * Every banner reports the same constant view type, 5, whatever its fields hold.
     */
    override val viewType: Int get() = 5
}
