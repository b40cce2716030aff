/*
 * Gson wrapper with an optional list under audiences and an optional single entry under audience.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class AudienceResponse(
    @SerializedName("audiences") val audiences: ArrayList<Audience>? = null,
    @SerializedName("audience") val oneAudience: Audience? = null
)
