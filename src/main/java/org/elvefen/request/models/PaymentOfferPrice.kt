/*
 * Pairs a numeric amount with display text for one price, nested in PaymentOffer and parcelled
 * along with it.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PaymentOfferPrice(
        @SerializedName("amount")
        val amount: Float?,
        @SerializedName("priceText")
        val priceText: String?
) : Parcelable
