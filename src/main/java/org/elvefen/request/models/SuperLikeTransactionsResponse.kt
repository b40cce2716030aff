package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * One page of the Super Like transaction history. An empty next_cursor ends the list.
 */
data class SuperLikeTransactionsResponse(
    @SerializedName("items") val items: List<SuperLikeTransactionDto> = emptyList(),
    @SerializedName("next_cursor") val nextCursor: String = ""
)
