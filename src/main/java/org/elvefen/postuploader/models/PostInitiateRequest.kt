/*
 * Body for starting a post: type, content type, optional description and settings; visible_status
 * defaults to 1, and the photos, video and music payloads default to null unless given.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PostInitiateRequest(
    @SerializedName("type")
    val type: Int,

    @SerializedName("content_type")
    val contentType: String,

    @SerializedName("description")
    val description: String?,

    @SerializedName("settings")
    val settings: PostSettings,

    @SerializedName("visible_status")
    val visibleStatus: Int = 1,

    @SerializedName("photos")
    val photos: List<PhotoInitiate>? = null,

    @SerializedName("video")
    val video: VideoInitiate? = null,

    @SerializedName("music")
    val music: MusicInitiate? = null
)
