/*
 * Gson wrapper whose top-level "notifications" array becomes a list of history entries.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class NotificationsResponse(

    @SerializedName("notifications")
    val notifications: ArrayList<NotificationsHistoryData>
)
