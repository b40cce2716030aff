package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A region of a Country. code identifies it in targeting selections; name is shown to the user.
 */
data class Region(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("code")
    val code: String? = null,
)
