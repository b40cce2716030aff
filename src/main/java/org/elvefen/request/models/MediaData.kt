/*
 * Parcelable media entry with position, numeric type and aspect ratio, where video and image
 * default to null when the JSON omits them.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class MediaData(
    @SerializedName("position")
    val position: Int,
    @SerializedName("type")
    val type: Int,
    @SerializedName("aspect_ratio")
    val aspectRatio: String,
    @SerializedName("video")
    val video: VideoPost? = null,
    @SerializedName("image")
    val image: ImagePost? = null

) : Parcelable
