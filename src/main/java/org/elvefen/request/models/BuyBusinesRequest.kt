package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A Google Play business subscription for the backend to check and turn on.
 */
data class BuyBusinesRequest(
    @SerializedName("subscription_id") val subscriptionId: String,
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("order_id") val orderId: String?,
)
