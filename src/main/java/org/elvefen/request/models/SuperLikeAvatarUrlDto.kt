/*
 * Gson model holding one optional url string read from JSON.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeAvatarUrlDto(
    @SerializedName("url")
    val url: String? = null // null by default
)
