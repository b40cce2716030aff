/*
 * Gson-mapped error body with an integer code, a message and a cause, all optional.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ErrorResponse2(
    @SerializedName("code")
    val code: Int? = null,

    @SerializedName("message")
    val message: String? = null,
    @SerializedName("cause")
    val cause: String? = null,
)
