/*
 * Gson wrapper for a page of guests with its pagination; either may be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GuestsResponse(
    @SerializedName("guests")
    val guests: ArrayList<ActivitiesModel>?,

    @SerializedName("pagination")
    var pagination: Pagination?
)
