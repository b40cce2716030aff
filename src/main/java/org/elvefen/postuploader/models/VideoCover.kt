/*
 * Gson model mapping a video cover's snake_case JSON fields: byte size, ratio, content type.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class VideoCover(
    @SerializedName("size_bytes")
    val sizeByte: Long,
    @SerializedName("ratio")
    val aspectRatio: String,
    @SerializedName("content_type")
    val contentType: String
)
