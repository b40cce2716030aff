/*
 * Groups an image's large, medium and small ImagePostSize entries, read by Gson and parcelable
 * between Android components.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ImagePost(
    @SerializedName("large")
    val large: ImagePostSize,
    @SerializedName("medium")
    val medium: ImagePostSize,
    @SerializedName("small")
    val small: ImagePostSize
): Parcelable
