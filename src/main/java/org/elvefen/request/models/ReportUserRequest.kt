/*
 * Request body for reporting a user, identified by userId or uuid, carrying a report category,
 * optional comment and messages, and a required block flag.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ReportUserRequest(
    @SerializedName("userId") val userId: Int?,
    @SerializedName("uuid") val uuid: String?,
    @SerializedName("categoryId") val categoryId: Int?,
    @SerializedName("extraComment") val extraComment: String?,
    @SerializedName("messages") val messages: List<String>?,
    @SerializedName("blockUser") val blockUser: Boolean,
)
