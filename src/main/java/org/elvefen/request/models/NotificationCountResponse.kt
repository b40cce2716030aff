/*
 * Holds a NotificationCount read by Gson from the "notifications" key, parcelable for passing
 * between Android components.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NotificationCountResponse(
    @SerializedName("notifications")
    val notifications: NotificationCount
) : Parcelable {

}
