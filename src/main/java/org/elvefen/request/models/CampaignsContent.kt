/*
 * Wraps the list of campaign media parsed from the JSON key medias.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CampaignsContent (
    @SerializedName("medias")
    val medias : List<CampaignMedia>? = null
)
