/*
 * Parcelable, Gson-mapped slot of nullable start and end time strings.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimeSlot(
    @SerializedName("startTime")
    var startTime: String?,
    @SerializedName("endTime")
    var endTime: String?
) : Parcelable {
    /**
     * Renders "start - end", and a null side prints as the text "null".
     */
    override fun toString(): String {
        return "$startTime - $endTime"
    }
}
