package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a day may arrive without status, name or slots.
 */
data class WeekDay(
    @SerializedName("status") val status: String?,
    @SerializedName("day") val day: String?,
    @SerializedName("slots") val slots: List<TimeSlot>?
)
