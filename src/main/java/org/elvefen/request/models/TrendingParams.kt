/*
 * Carries a time_interval string with page and limit counts, and all three properties are mutable
 * vars.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class TrendingParams(
    @SerializedName("time_interval") var time_interval: String,
    @SerializedName("page") var page: Int,
    @SerializedName("limit") var limit: Int,
)
