/*
 * Describes one super-like transaction decoded by Gson from snake_case JSON: core values with
 * non-null defaults come first, then nullable extras.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor for Gson to call, and
 * absent keys keep these empty strings, zeros and nulls.
 */
data class SuperLikeTransactionDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("kind") val kind: String = "",
    @SerializedName("direction") val direction: String = "",
    @SerializedName("amount") val amount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("peer") val peer: SuperLikeTransactionPeerDto? = null,
    @SerializedName("post_id") val postId: Long? = null,
    @SerializedName("fiat_amount_minor") val fiatAmountMinor: Long? = null,
    @SerializedName("fiat_currency") val fiatCurrency: String? = null,
    @SerializedName("provider") val provider: String? = null,
    @SerializedName("source_earned") val sourceEarned: Int? = null,
    @SerializedName("ref_id") val refId: String? = null
)
