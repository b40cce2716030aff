package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The ad attached to a PostData ("ad" key). type is a TargetAction code; PostDataMapper turns this
 * into the domain TargetAd.
 */
@Parcelize
data class TargetAd(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("eventId")
    val eventId: String = "",
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("extraData")
    val extraData: String? = null,
    @SerializedName("phoneNumbers")
    val phoneNumbers: List<String>? = null,
) : Parcelable
