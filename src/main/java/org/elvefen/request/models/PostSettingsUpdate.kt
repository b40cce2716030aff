/*
 * Holds a post's download and comment permission flags under snake_case JSON keys.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Both flags default to false when not supplied.
 */
@Parcelize
data class PostSettingsUpdate(
    @SerializedName("allow_download")
    var allowDownload: Boolean = false,
    @SerializedName("allow_comment")
    var commentAvailable: Boolean = false
): Parcelable
