/*
 * Request body that Gson maps to JSON keys mixing snake_case, as in user_id and purchase_source,
 * with camelCase.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable vars defaulting to null; under Gson's default settings, any still
 * null are left out of the JSON.
 */
data class PaymentCreateOtp(
    @SerializedName("productType") var productType: String? = null,
    @SerializedName("productId") var productId: String? = null,
    @SerializedName("user_id") var userId: Int? = null,
    @SerializedName("text") var text: String? = null,
    @SerializedName("receiverUserId") var receiverUserId: Long? = null,
    @SerializedName("packId") var packId: Int? = null,
    @SerializedName("isAnonymous") var isAnonymous: Boolean? = null,
    @SerializedName("purchase_source") var purchaseSource: String? = null,
    @SerializedName("guestId") var guestId: Int? = null,
    @SerializedName("activityId") var activityId: String? = null,
    @SerializedName("activityType") var activityType: String? = null
)
