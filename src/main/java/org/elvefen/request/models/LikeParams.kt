/*
 * Body naming a post to like; Gson writes postId as post_id.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class LikeParams(
    @SerializedName("post_id")
    var postId: Long
)
