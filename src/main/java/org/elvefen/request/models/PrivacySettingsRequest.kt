/*
 * Wraps the privacy options under one settings key for sending.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class PrivacySettingsRequest(
    @SerializedName("settings")
    val settings: PrivacySettingsParams?
)
