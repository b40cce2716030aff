/*
 * Pairs an id with an upload URL read from upload_url.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PhotoUploadUrl(
    @SerializedName("id")
    val id: String,

    @SerializedName("upload_url")
    val uploadUrl: String,
)
