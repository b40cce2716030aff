package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A carrier OTP payment step: the server answers a create or resend call with the transaction id,
 * and the confirm call sends it back with the code the user typed.
 */
data class PaymentOtpVerification(
    @SerializedName("code") val code: String?,
    @SerializedName("transactionId") val transactionId: String?
)
