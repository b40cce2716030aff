/*
 * Gson model for a sticker category: its id, title and a possibly null list of stickers.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The annotations target the backing fields, which Gson reads and writes.
 */
data class StickersWithCategory(
        @field:SerializedName("category_id")
        val categoryId: Int,
        @field:SerializedName("title")
        val title: String,
        @field:SerializedName("stickers")
        val stickers: ArrayList<Sticker>?
)
