package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Float keeps about seven significant digits, so a coordinate like 44.123456 may lose its last
 * digit.
 */
data class Geolocation(
    @SerializedName("latitude")
    var latitude: Float?,
    @SerializedName("longitude")
    var longitude:Float?
)
