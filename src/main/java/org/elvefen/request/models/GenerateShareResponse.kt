/*
 * Parsed share result; id and url are both nullable, so callers must null-check them.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GenerateShareResponse(
    @SerializedName("id")
    val id:String?,

    @SerializedName("url")
    val url:String?
)
