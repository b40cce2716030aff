/*
 * Describes a music file's content type, byte size and optional artist name as JSON fields.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class MusicMetadata(
    @SerializedName("content_type")
    val contentType: String,

    @SerializedName("size_byte")
    val sizeByte: String,

    @SerializedName("artist_name")
    val artistName: String?
)
