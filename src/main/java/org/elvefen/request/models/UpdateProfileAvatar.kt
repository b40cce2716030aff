/*
 * Describes an avatar file's name, content type and byte size for Gson, using snake_case keys.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UpdateProfileAvatar(
    @SerializedName("filename")
    var fileName: String?,

    @SerializedName("content_type")
    var contentType: String?,

    @SerializedName("file_size")
    var fileSize: Int?
)
