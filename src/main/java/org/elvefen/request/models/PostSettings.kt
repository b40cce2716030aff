/*
 * Holds per-post flags, read from JSON by Gson and made Parcelable by Parcelize.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Every parameter has a default, so Gson can use the no-argument constructor and absent keys stay
 * false.
 */
@Parcelize
data class PostSettings(
    @SerializedName("allow_download") var allowDownload : Boolean = false,
    @SerializedName("allow_comment") var commentAvailable : Boolean = false,
    @SerializedName("has_ai_badge") var hasAiBadge: Boolean = false,
    @SerializedName("is_adult_content") var isAdultContent: Boolean = false

): Parcelable
