/*
 * Gson maps the snake_case keys of a super-like send reply onto these three properties.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeSendResponse(
    @SerializedName("comment_id") val commentId: Long,
    @SerializedName("new_count") val newCount: Int,
    @SerializedName("remaining_balance") val remainingBalance: Int
)
