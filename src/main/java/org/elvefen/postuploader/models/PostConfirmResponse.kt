/*
 * Result of a confirm call: a success flag plus status and message strings.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PostConfirmResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("status")
    val status: String,

    @SerializedName("message")
    val message: String
)
