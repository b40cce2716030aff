package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The user a notification is about. isCurrentUser marks the signed-in user's own entries.
 */
data class NotificationUser(
    @SerializedName("ID")
    val ID: Int = 0,
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("profileName")
    val profileName: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("avatars")
    val avatars: AvatarsModel? = null,
    @SerializedName("isCurrentUser")
    val isCurrentUser: Boolean = false,
)
