/*
 * Sends post_id, a nested PostSettingsUpdate under settings, and visibleState, whose JSON key is
 * visible_status.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UpdatePostSettings(
        @SerializedName("post_id")
        var postId: Long,
        @SerializedName("settings")
        var settings: PostSettingsUpdate,
        @SerializedName("visible_status")
        var visibleState: Int
)
