/*
 * Holds notification id strings under "notification_ids", starting with an empty list.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ReadSystemNotifications(
    @SerializedName("notification_ids") var notifications: ArrayList<String> = arrayListOf()
)
