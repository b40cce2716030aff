/*
 * Groups what is returned for a video upload: an orientation value, a playlist target, a preload
 * photo target and a list of upload targets.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class VideoUploadUrl(
    @SerializedName("orientation")
    val orientation: Int,
    @SerializedName("playlist")
    val playlist: VideoUrl,
    @SerializedName("preload_photo")
    val preload_photo: VideoUrl,
    @SerializedName("upload_urls")
    val upload_urls: List<VideoUrl>
)
