/*
 * Request body that puts the backup flags under a "settings" JSON key.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BackupSettingsRequest(
    @SerializedName("settings")
    val settings: BackupResponse?,
)
