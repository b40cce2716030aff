/*
 * One entry of PostInitiateRequest.photos, with an id, a size in bytes as a Long, and a ratio
 * string.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PhotoInitiate(
    @SerializedName("id")
    val id: String,

    @SerializedName("size_bytes")
    val sizeByte: Long,

    @SerializedName("ratio")
    val aspectRatio: String,
)
