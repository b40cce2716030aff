/*
 * Gson model of a reply; every field is nullable, so an absent JSON key leaves it null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuccessResponse(
    @SerializedName("success")
    val success: Boolean?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("message")
    val message: String?
)
