/*
 * Gson model of a comment notification that points to a post, a comment and a reply.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Snake_case JSON keys map onto the camelCase properties.
 */
data class NotificationComment(
    @SerializedName("post_id")
    val postId: Int,
    @SerializedName("comment_id")
    val commentId: Int,
    @SerializedName("comment_reply_id")
    val commentReplyId: Int,
    @SerializedName("comment")
    val comment: String
)
