/*
 * Carries an optional detail text and price that can be passed in Android parcels and read from
 * JSON.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Product(
    @SerializedName("details") var detail: String? = null,
    @SerializedName("price") val price: Price? = null
) : Parcelable
