/*
 * Maps a response's "cursor" JSON key onto a non-null String property.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Pagination(
    @SerializedName("cursor")
    val cursor: String
)
