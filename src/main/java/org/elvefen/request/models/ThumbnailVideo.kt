/*
 * Parcelable, Gson-mapped thumbnail with non-null width, height and url.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * SerializedName fixes each JSON key to the same text as its property name.
 */
@Parcelize
data class ThumbnailVideo(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("url") val url: String
) : Parcelable
