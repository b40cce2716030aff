/*
 * Holds an upload confirmation's status, upload id and estimated seconds, each possibly null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UploadConfirmResponse(
    val status: String?,
    @SerializedName("upload_id")
    val uploadId: String?,
    @SerializedName("estimated_time_seconds")
    val estimatedTimeSeconds: Long?
)
