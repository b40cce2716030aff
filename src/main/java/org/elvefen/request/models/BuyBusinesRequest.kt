package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A Google Play purchase of the business subscription, sent for the server to verify.
 */
data class BuyBusinesRequest(
    @SerializedName("productId") val productId: String,
    @SerializedName("purchaseToken") val purchaseToken: String
)
