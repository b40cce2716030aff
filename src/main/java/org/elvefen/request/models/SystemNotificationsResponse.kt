package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * One page of system notifications (rows of the notifications list, with their notificationText);
 * a null cursor ends the list.
 */
data class SystemNotificationsResponse(
    @SerializedName("notifications") val notifications: List<NotificationsHistoryData>?,
    @SerializedName("cursor") val cursor: String?
)
