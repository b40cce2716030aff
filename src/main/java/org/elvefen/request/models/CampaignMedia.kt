/*
 * Describes one campaign media item and its file list; every property defaults to null, so an
 * instance can be built with no arguments and absent JSON keys stay null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CampaignMedia(
    @SerializedName("id") val id: String? = null,
    @SerializedName("position") val position: Int? = null,
    @SerializedName("orientation") val orientation: Int? = null,
    @SerializedName("type") val type: Int? = null,
    @SerializedName("original_filename") val originalFilename: String? = null,
    @SerializedName("bucket") val bucket: String? = null,
    @SerializedName("files") val files: List<File>? = null
)
