/*
 * Gson-mapped reply for an avatar upload that gives its upload id, target URL, expiry text and
 * maximum file size.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class AvatarResponse(
    @SerializedName("upload_id")
    val uploadId: String?,
    @SerializedName("upload_url")
    val uploadUrl: String?,
    @SerializedName("expires_at")
    val expiresAt: String?,
    @SerializedName("max_file_size")
    val maxFileSize: Long?,
)
