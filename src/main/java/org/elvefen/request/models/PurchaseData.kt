/*
 * Holds one store purchase record as JSON fields, including its state, token, product ids,
 * signature, the raw JSON text and acknowledgement and renewal flags.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class PurchaseData(
    @SerializedName("purchaseTime") val purchaseTime: Long,
    @SerializedName("purchaseState") val purchaseState: Int,
    @SerializedName("purchaseToken") val purchaseToken: String,
    @SerializedName("products") val products: List<String>,
    @SerializedName("developerPayload") val developerPayload: String,
    @SerializedName("isAcknowledged") val isAcknowledged: Boolean,
    @SerializedName("isAutoRenewing") val isAutoRenewing: Boolean,
    @SerializedName("orderId") val orderId: String?,
    @SerializedName("originalJson") val originalJson: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("signature") val signature: String,
    @SerializedName("user_id") var userId: Int? = null
)
