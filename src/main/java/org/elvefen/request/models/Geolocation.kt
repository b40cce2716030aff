/*
 * Nullable coordinate pair, mapped from JSON by Gson and made Parcelable through Parcelize so it
 * can be passed between Android components.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Geolocation(
    @SerializedName("latitude")
    var latitude: Float?,
    @SerializedName("longitude")
    var longitude:Float?
) : Parcelable
