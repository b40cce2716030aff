/*
 * Wraps the id of the post a reaction refers to.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Reaction (
    @SerializedName("post_id")
    val postId:Int
)
