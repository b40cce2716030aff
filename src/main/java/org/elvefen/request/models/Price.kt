/*
 * Pairs a currency with an amount, both nullable; Parcelize generates the Parcelable code.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Price(
    @SerializedName("currency")
    var currency: String? = null,
    @SerializedName("amount")
    var amount: Double? = null
) : Parcelable
