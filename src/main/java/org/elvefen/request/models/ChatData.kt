package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The user's chat identity. An empty uuid means the user has no chat account.
 */
@Parcelize
data class ChatData(
    @SerializedName("uuid")
    val uuid: String = "",
) : Parcelable
