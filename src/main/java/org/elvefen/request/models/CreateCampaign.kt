package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/** Request entity for campaign creation. */
data class CreateCampaign(
        @SerializedName("postId") val postId: Long,
        @SerializedName("audienceId") val audienceId: Int,
        @SerializedName("budget") var budget: Int,
        @SerializedName("duration") var duration: Int,
        @SerializedName("type") val type: Int,
        @SerializedName("url") val url: String?
)
