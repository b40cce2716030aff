package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class TimeSlot(
    @SerializedName("startTime")
    var startTime: String?,
    @SerializedName("endTime")
    var endTime: String?
) {
    /**
     * A null bound prints literally as "null", e.g. "09:00 - null".
     */
    override fun toString(): String {
        return "$startTime - $endTime"
    }
}
