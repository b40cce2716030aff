/*
 * Gson model for an id and its metadata; either may be null.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class MusicInitiate(
    @SerializedName("id") val id: String?,
    @SerializedName("metadata") val metadata: MusicMetadata?
)
