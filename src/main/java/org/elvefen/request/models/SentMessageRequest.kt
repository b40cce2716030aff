/*
 * One sent request entry: its id, an integer status, and an optional ProfileData user.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SentMessageRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("status") val status: Int,
    @SerializedName("user") val user: ProfileData?
)
