/*
 * Gives one image rendition's width, height and url, filled by Gson from same-named keys and
 * parcelable.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ImagePostSize(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("url")
    val url: String
) : Parcelable
