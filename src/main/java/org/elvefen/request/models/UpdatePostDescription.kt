/*
 * Pairs a post id with its new description under the snake_case keys post_id and description, and
 * the description may be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UpdatePostDescription(
        @SerializedName("post_id")
        var postId: Long,
        @SerializedName("description")
        var description: String?
)
