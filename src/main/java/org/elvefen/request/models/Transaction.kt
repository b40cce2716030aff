/*
 * Describes one transaction for Gson, with each property mapped to the JSON key named in its
 * annotation.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Only id is declared non-null, so callers must handle every other field being null.
 */
data class Transaction(
    @SerializedName("id") val id: String,
    @SerializedName("amount") val amount: PaymentOfferPrice?,
    @SerializedName("productTypeTitle") val productTypeTitle: String?,
    @SerializedName("categoryText") val categoryText: String?,
    @SerializedName("productIdText") val productIdText: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("date") val date: Long?,
)
