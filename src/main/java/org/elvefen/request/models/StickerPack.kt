/*
 * Describes a sticker pack with its cover, price and stickers. @Parcelize generates the Parcelable
 * code, so a pack can be passed through Bundles and Intents.
 */
package org.elvefen.request.models

import android.os.Parcelable
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * packType is a plain string, which StickerPackType.fromValue can map to an enum value;
 * accessStatus starts at 0 when not supplied.
 */
@Parcelize
data class StickerPack(
    @PrimaryKey
    val id: Int,
    val name: String?,
    val title: String?,
    var packType: String?,
    val cover: StickerItem?,
    val price: StickerPrice?,
    var stickers: List<StickerItem>?,
    val metaTags: List<String>?,
    val createdAt: String?,
    var accessStatus: Int = 0,

    @SerializedName("storePriceTierId")
    val storePriceTierId: String? = null

) : Parcelable
