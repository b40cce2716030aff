/*
 * Gson request body for filing a complaint; complaintId goes out as sub_category_id, and the
 * target ids and extra comment are all nullable.
 */
package org.elvefen.report.models

import com.google.gson.annotations.SerializedName

data class ComplaintRequest(
    @SerializedName("post_id")
    val postId: Long?,
    @SerializedName("comment_id")
    val commentId: Long?,
    @SerializedName("user_id")
    val userId: Int?,
    @SerializedName("sub_category_id")
    val complaintId: Int?,
    @SerializedName("extra_comment")
    val extraComment: String? = null
)
