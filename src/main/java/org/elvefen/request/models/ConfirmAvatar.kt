/*
 * Request body carrying one upload identifier, which Gson writes as upload_id.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ConfirmAvatar(
    @SerializedName("upload_id")
    var uploadId: String
)
