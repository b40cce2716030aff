package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * One sticker of a StickersWithCategory page.
 */
data class Sticker(
    @SerializedName("id")
    val id: Int,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("emoji")
    val emoji: String? = null,
)
