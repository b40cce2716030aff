/*
 * Parcelable address text with an optional geolocation; both are nullable, and only geo can be
 * reassigned.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Address(
    @SerializedName("address") val address: String?,
    @SerializedName("geolocation") var geo: Geolocation?
) : Parcelable
