/*
 * Gson wrapper for one "guest" object, null when the key is absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GuestSingleResponse(
    @SerializedName("guest")
    val guest: ActivitiesModel? = null
)
