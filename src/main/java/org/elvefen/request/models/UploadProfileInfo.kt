/*
 * Bundles a required profile name, serialized as profile_name, with optional avatar details.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UploadProfileInfo(
    @SerializedName("profile_name")
    var profileName: String,
    var avatar: UpdateProfileAvatar? = null
)
