package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Pixel size of a campaign media File. Either side may be null.
 */
data class Size(
    @SerializedName("width")
    val width: Int? = null,
    @SerializedName("height")
    val height: Int? = null,
)
