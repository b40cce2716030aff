/*
 * Carries the fields for creating a comment, which Gson writes under the keys in each
 * @SerializedName.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * type is the only non-null Int. postId is a var, so it can be reassigned after construction.
 */
data class CommentParams(
    @SerializedName("postId")
    var postId: Long,
    @SerializedName("content")
    val content: String?,
    @SerializedName("stickerId")
    val stickerId: Int?,
    @SerializedName("type")
    val type: Int,
    @SerializedName("requestId")
    val requestId: String? = null,
    @SerializedName("pagePosition")
    val pagePosition: Int? = null,
)
