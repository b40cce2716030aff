/*
 * Converts network sticker-pack models into stored pack data, stamps sticker items with their pack
 * name, and wraps pack lists in the model type for each store section: mine, premium, paid,
 * for-you, free and search. The methods are independent and keep no state.
 */
package org.elvefen.sticker_store

import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.request.models.StickerPackData
import org.elvefen.request.models.StickerPackType
import org.elvefen.sticker_store.models.ForYouStickerModel
import org.elvefen.sticker_store.models.FreeStickers
import org.elvefen.sticker_store.models.MyStickers
import org.elvefen.sticker_store.models.PaidStickersModel
import org.elvefen.sticker_store.models.PremiumStickersModel
import org.elvefen.sticker_store.models.StickerSearchModel

class StickerMapper() {

    /**
     * Throws NullPointerException if data or its name is null, while a null title becomes an empty
     * string. The current time in milliseconds is recorded, and the premium flag is true only when
     * packType equals StickerPackType.Premium.value.
     */
    fun stickerPackToStickerPackData(data: StickerPack?): StickerPackData {
        return StickerPackData(
            data!!.id,
            data.title ?: "",
            data.name!!,
            data.cover?.url,
            data.cover?.type, System.currentTimeMillis(),
            data.packType == StickerPackType.Premium.value
        )
    }

    fun stickersToStickerItems(stickers: List<StickerItem?>?, packName: String): List<StickerItem?> {
        // A null list gives an empty list; null entries stay null, and each other item is copied
        // with packName set.
        val stickerItems = stickers?.map { it?.copy(packName = packName) } ?: emptyList()

        return stickerItems
    }


    fun myStickersMapper(data: List<StickerPack>): List<MyStickers> {
        return data.map {
            MyStickers(sticker = it)
        }
    }

    fun premiumStickerMapper(data: List<StickerPack>): List<PremiumStickersModel> {
        return data.map {
            PremiumStickersModel(sticker = it)
        }
    }

    fun paidStickerMapper(data: List<StickerPack>): List<PaidStickersModel> {
        return data.map {
            PaidStickersModel(sticker = it)
        }
    }

    fun forYouStickerMapper(data: List<StickerPack>): List<ForYouStickerModel> {
        return data.map {
            ForYouStickerModel(sticker = it)
        }
    }

    fun freeStickerMapper(data: List<StickerPack>): List<FreeStickers> {
        return data.map {
            FreeStickers(sticker = it)
        }
    }

    fun searchStickerMapper(data: List<StickerPack>): List<StickerSearchModel> {
        return data.map {
            StickerSearchModel(sticker = it)
        }
    }


}
