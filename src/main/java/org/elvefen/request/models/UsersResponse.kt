/*
 * Holds a nullable list of ProfileData users and a cursor string that defaults to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UsersResponse(
    @SerializedName("users") val users: ArrayList<ProfileData>?,
    @SerializedName("cursor") val cursor: String? = null
)
