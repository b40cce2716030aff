/*
 * Gson-mapped payload linking a super like amount to a post and comment.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeNotification(
    @SerializedName("post_id")
    val postId: Long,
    @SerializedName("comment_id")
    val commentId: Long,
    val amount: Int,
    val comment: String? = null
)
