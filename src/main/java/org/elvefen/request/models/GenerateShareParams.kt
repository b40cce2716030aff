/*
 * Share request parameters; Gson maps each field to a snake_case JSON key, and postId and username
 * default to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GenerateShareParams(

    @SerializedName("share_type")
    val shareType:String,

    @SerializedName("scope")
    val scope:String,

    @SerializedName("post_id")
    val postId:Long? = null,

    @SerializedName("username")
    val username:String?= null
)
