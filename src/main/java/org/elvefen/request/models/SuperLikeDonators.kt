/*
 * Gson-mapped donor entry: the user, the amount given, raw liked_at text and an optional coin
 * icon.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeDonators(
    val user: User,
    val amount: Int,
    @SerializedName("liked_at")
    val likedAt: String,
    @SerializedName("coin_skin_icon_url")
    val coinSkinIconUrl: String? = null
)
