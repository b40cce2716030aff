/*
 * Carries the numeric post id and, if present, upload targets; uploadTargets defaults to null.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class PostInitiateResponse(
    @SerializedName("post_id")
    val postId: Long,

    @SerializedName("upload_targets")
    val uploadTargets: UploadTargetResponse? = null
)
