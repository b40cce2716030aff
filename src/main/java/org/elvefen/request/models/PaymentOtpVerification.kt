package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A carrier OTP payment step: the server answers a create or resend call with the transaction id
 * and the seconds until a new code may be asked for, and the confirm call sends it back with the
 * code the user typed and what is being bought. Fields not set stay null and are left out of the
 * JSON.
 */
data class PaymentOtpVerification(
    @SerializedName("code") val code: String? = null,
    @SerializedName("transactionId") val transactionId: String? = null,
    @SerializedName("otpRetry") val otpRetry: Long? = null,
    @SerializedName("productType") var productType: String? = null,
    @SerializedName("productId") var productId: String? = null,
    @SerializedName("receiverUserId") var receiverUserId: Long? = null,
    @SerializedName("text") var text: String? = null,
    @SerializedName("isAnonymous") var anonymous: Boolean? = null,
    @SerializedName("guestId") var guestId: Int? = null,
    @SerializedName("activityId") var activityId: String? = null,
    @SerializedName("activityType") var activityType: String? = null,
)
