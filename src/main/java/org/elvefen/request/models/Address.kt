package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Property geo maps to JSON "geolocation"; both fields may be null.
 */
data class Address(
    @SerializedName("address") val address: String?,
    @SerializedName("geolocation") var geo: Geolocation?
)
