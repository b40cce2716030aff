/*
 * Gson target carrying the video's upload URL plus a nested cover upload URL object.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class VideoUploadUrl(
    @SerializedName("upload_url") val uploadUrl: String,
    @SerializedName("cover") val cover: CoverUploadUrl
)
