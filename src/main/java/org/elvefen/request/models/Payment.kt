/*
 * Gson-mapped payment record; every field is nullable, so absent JSON keys leave it null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Payment(
    @SerializedName("id") val id: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("offers") val offers: List<PaymentOffer>?
)
