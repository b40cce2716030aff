/*
 * Top-level reply holding the campaign list, which is null when the key campaigns is absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CampaignsResponse(
    @SerializedName("campaigns")
    val campaigns: List<Campaigns>? = null
)
