package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The number of unread system notifications, shown in the home screen's badge.
 */
data class SystemNotificationsUnreadCount(
    @SerializedName("unread") val unread: Int = 0
)
