/*
 * Gson maps this pre-upload video description to snake_case JSON: byte size, aspect ratio text,
 * pixel dimensions and cover data.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class VideoInitiate(
    @SerializedName("size_bytes") val sizeByte: Long,
    @SerializedName("ratio") val aspectRatio: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("cover") val cover: VideoCover
)
