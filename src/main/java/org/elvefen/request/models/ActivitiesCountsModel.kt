/*
 * Per-activity counters read by Gson; every field defaults to 0 when its key is missing.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ActivitiesCountsModel(
    val shares: Int = 0,
    val downloads: Int = 0,
    val favorites: Int = 0,
    val screenshots: Int = 0,
    val guests: Int = 0,
    @SerializedName("unfollowers")
    val unfollows: Int = 0,
    @SerializedName("chatProfileGuests")
    val chatProfileGuests: Int = 0
)
