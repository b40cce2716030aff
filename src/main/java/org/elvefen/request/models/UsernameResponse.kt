/*
 * Wraps a single nullable username read from the JSON key username.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UsernameResponse(
    @SerializedName("username") val username: String?
)
