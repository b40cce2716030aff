package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The editable profile fields sent to update-user-info; a null field is left out of the JSON and
 * stays as it is on the server.
 */
data class ChangeUserProfileInfo(
    @SerializedName("profile_name") val profileName: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("description") val description: String? = null
)
