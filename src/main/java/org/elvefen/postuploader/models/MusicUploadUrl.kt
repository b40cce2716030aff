/*
 * Holds an id and a URL under the JSON keys id and url.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class MusicUploadUrl(
    @SerializedName("id")
    val id: String,

    @SerializedName("url")
    val url: String,
)
