/*
 * Backup byte size and completion time; either is null when absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class LastBackupResponse(
    @SerializedName("sizeBytes") val sizeByTes: Long? = null,
    @SerializedName("completedAt") val completedAt: String? = null
)
