/*
 * Request body sending an amount to post_id, plus a follow flag.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeSendRequest(
    val follow: Boolean,
    @SerializedName("post_id")
    val postId: Long,
    val amount: Int
)
