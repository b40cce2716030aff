/*
 * Parcelable Gson model holding per-category notification counts for follows, reactions and
 * comments.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The counts stay as nullable strings, exactly as they arrive in the JSON.
 */
@Parcelize
data class NotificationCount(
    @SerializedName("follow")
    val follow: String?,

    @SerializedName("reaction")
    val reaction: String?,

    @SerializedName("comment")
    val comment: String?
) : Parcelable
