/*
 * Holds comment items, a cursor and a count, each nullable since Gson leaves missing keys null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CommentsResponse(
    @SerializedName("comments")
    val comments: List<CommentItem>?,
    @SerializedName("cursor")
    val cursor: String?,
    @SerializedName("commentCount")
    val commentCount: Int?
)
