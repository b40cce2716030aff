/*
 * Gson request body for creating an activity: a type string, a target type, and optional numeric
 * or uuid target identifiers that default to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ActivityCreateRequest(
    @SerializedName("type") val type: String,
    @SerializedName("targetType") val targetType: String,
    @SerializedName("targetId") val targetId: Long? = null,
    @SerializedName("targetUuid") val targetUuid: String? = null,
) {
    /**
     * Preset strings for callers; the constructor does not restrict type or targetType to these
     * values.
     */
    companion object {
        const val SHARE = "shares"
        const val DOWNLOAD = "downloads"
        const val SCREENSHOT = "screenshots"
        const val CHAT_PROFILE_GUESTS = "chatProfileGuests"
        const val PROFILE = "profile"
        const val POST = "post"
    }
}
