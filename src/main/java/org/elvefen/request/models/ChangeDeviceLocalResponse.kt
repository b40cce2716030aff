/*
 * Reply holding a single nullable token string read from the key token.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ChangeDeviceLocalResponse(
    @SerializedName("token")
    val token: String?
)
