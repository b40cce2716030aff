/*
 * Paging request for a post's likes: the post id plus a page number and a page size.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GetPostLikesParams(
    @SerializedName("post_id")
    var postId:Long,
    @SerializedName("page")
    var page:Int,
    @SerializedName("limit")
    var limit:Int
)
