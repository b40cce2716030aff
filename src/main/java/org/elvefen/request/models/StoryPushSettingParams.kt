/*
 * Carries the stories_push setting as an integer for Gson serialization.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class StoryPushSettingParams(
    @SerializedName("stories_push") val storiesPush: Int,
)
