package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * One page of system notifications; a null cursor ends the list.
 */
data class SystemNotificationsResponse(
    @SerializedName("notifications") val notifications: List<NotificationData>?,
    @SerializedName("cursor") val cursor: String?
)
