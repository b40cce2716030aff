/*
 * Gson-mapped error body holding a message and a numeric code, both nullable.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ErrorData(

    @SerializedName("message")
    val message: String?,
    @SerializedName("code")
    val code: Int?,
)
