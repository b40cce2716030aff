/*
 * Pairs a file name with its pre-signed URL, both read from JSON by Gson.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class VideoUrl(
    @SerializedName("filename")
    val filename: String,
    @SerializedName("pre_signed_url")
    val pre_signed_url: String
)
