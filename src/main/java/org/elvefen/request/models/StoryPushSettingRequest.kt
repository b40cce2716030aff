/*
 * Nests the story push parameters under a settings key in the JSON.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class StoryPushSettingRequest(
        @SerializedName("settings")
        val settings: StoryPushSettingParams
)
