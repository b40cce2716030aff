/*
 * Describes one sticker gift that Gson parses from JSON and that can be passed between Android
 * components as a Parcelable; the JSON key "price" fills totalPrice.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * formattedPrice has no annotation, so Gson reads it under its own field name and leaves it null
 * when that key is absent.
 */
@Parcelize
data class StickerGiftData(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("tgs")
    val tgs: String?,
    @SerializedName("img")
    val img: String?,
    @SerializedName("price")
    val totalPrice: Float,
    @SerializedName("currency")
    val currency: String?,
    @SerializedName("storePriceTierId")
    val storePriceTierId: String? = null,
    val formattedPrice: String? = null,
) : Parcelable
