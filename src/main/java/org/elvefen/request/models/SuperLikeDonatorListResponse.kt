/*
 * Maps the JSON "likers" array onto the differently named donators list.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeDonatorListResponse(
    @SerializedName("likers")
    val donators: List<SuperLikeDonators>
)
