/*
 * Message request id, integer status and a nullable user, read by Gson.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class MessageRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("status") val status: Int,
    @SerializedName("user") val user: ProfileData?
)
