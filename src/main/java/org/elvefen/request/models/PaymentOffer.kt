/*
 * Holds one payment offer read from JSON by Gson. It is made Parcelable so it can be passed in a
 * Bundle, and its price fields nest PaymentOfferPrice values.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Every field is nullable, so any JSON key may be missing. Icon has no SerializedName, so Gson
 * matches it by its field name. Defaults apply only when Kotlin code calls the constructor.
 */
@Parcelize
data class PaymentOffer(
        @SerializedName("id")
        val id: String?,
        @SerializedName("type")
        val type: String?,
        @SerializedName("title")
        val title: String?,
        @SerializedName("description")
        val description: String?,
        val icon: String?,
        @SerializedName("totalPrice")
        val totalPrice: PaymentOfferPrice?,
        @SerializedName("originalPrice")
        val originalPrice: PaymentOfferPrice? = null,
        @SerializedName("priceWithDiscount")
        val priceWithDiscount: PaymentOfferPrice? = null,
        @SerializedName("discount")
        val discount: Int? = null,
        @SerializedName("monthlyPrice")
        val monthlyPrice: PaymentOfferPrice?,
        @SerializedName("storePriceTierId")
        val storePriceTierId: String? = null
) : Parcelable
