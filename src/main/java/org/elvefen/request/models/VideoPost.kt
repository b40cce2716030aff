/*
 * Describes one video post read from JSON by Gson: pixel size, main URL, an optional url_hc URL
 * and an optional thumbnail, passable as a Parcelable.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class VideoPost(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("url") val url: String,
    @SerializedName("url_hc") val urlHc: String?,
    @SerializedName("thumbnail") val thumbnail: ThumbnailVideo? = null
) : Parcelable
