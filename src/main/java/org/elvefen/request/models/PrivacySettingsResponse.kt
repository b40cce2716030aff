/*
 * Accepts the privacy options under either privacy or Privacy, alongside an optional backup
 * object.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class PrivacySettingsResponse(
    @SerializedName(value = "privacy", alternate = ["Privacy"])
    val privacy: PrivacySettingsParams?  = null,
    @SerializedName("backup")
    val backup: BackupResponse?          = null
)
