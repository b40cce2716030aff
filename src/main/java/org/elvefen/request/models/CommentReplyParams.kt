/*
 * Carries the fields of a comment reply request, which Gson serializes under the camelCase keys
 * given.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * requestId and pagePosition default to null, and Gson omits null fields unless serializeNulls is
 * set.
 */
data class CommentReplyParams(
    @SerializedName("postId")
    var postId: Long,
    @SerializedName("commentId")
    val commentId: String,

    @SerializedName("content")
    val content: String?,
    @SerializedName("stickerId")
    val stickerId: Int?,
    @SerializedName("type")
    val type: Int,
    @SerializedName("repliedUserId")
    val repliedUserId: Int,

    @SerializedName("requestId")
    val requestId : String? = null,
    @SerializedName("pagePosition")
    val pagePosition : Int? = null,
)
