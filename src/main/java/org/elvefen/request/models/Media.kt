/*
 * One media item's files, numeric type and position, each read by Gson.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Media(
    @SerializedName("files")
    val files: Files,
    @SerializedName("type")
    val type: Int,
    @SerializedName("position")
    val position: Int
)
