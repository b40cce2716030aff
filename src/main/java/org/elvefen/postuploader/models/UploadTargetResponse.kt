package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

/**
 * アップロード先レスポンス（投稿用）
 */
data class UploadTargetResponse(
    @SerializedName("photos")
    val photos: List<PhotoUploadUrl>? = null,
    @SerializedName("video")
    val video: VideoUploadUrl? = null,
    @SerializedName("music")
    val music: MusicUploadUrl? = null
)
