/*
 * Serializes a single numeric post id under the JSON key post_id.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PostConfirmRequest(
    @SerializedName("post_id")
    val postId: Long
)
