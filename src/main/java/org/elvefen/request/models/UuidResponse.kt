/*
 * Wraps one nullable uuid string read from the JSON key uuid.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UuidResponse(
    @SerializedName("uuid") val uuid: String?
)
