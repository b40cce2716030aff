/*
 * Gson-mapped request body that names a post by ID and gives its new description, plus optional
 * comment and download flags.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class EditPostDetails(
    @SerializedName("post_id") var postId: Long?,
    @SerializedName("description") var description: String?,
    @SerializedName("comment_available") var commentAvailable: Boolean? = null,
    @SerializedName("download_available") var downloadAvailable: Boolean? = null
)
