/*
 * Wraps a comment list that Gson reads from the capitalized key Comments.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CommentResponse(
    @SerializedName("Comments")
    var comments: List<Comment>
)
