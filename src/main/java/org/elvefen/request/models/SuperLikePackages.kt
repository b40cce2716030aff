/*
 * One package on offer: quantity, an integer price_tmt with its currency, and optional icon, bonus
 * and store tier data.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * formattedStorePrice and isSelected have no SerializedName and default to null and false.
 */
data class SuperLikePackages(
    val id: String,
    val slug: String,
    val quantity: Int,
    @SerializedName("price_tmt")
    val priceTmt: Int,
    val currency: String,
    @SerializedName("icon_url")
    val iconUrl: String? = null,
    @SerializedName("bonus_percent")
    val bonusPercent: Int? = null,
    @SerializedName("price_amount")
    val priceAmount: Long? = null,
    @SerializedName("store_price_tier_id")
    val storePriceTierId: String? = null,
    val formattedStorePrice: String? = null,
    val isSelected: Boolean = false
)
