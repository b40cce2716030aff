package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * TimeZone resolves to this package's type; java.util.TimeZone isn't imported or implicit in
 * Kotlin.
 */
data class WorkSchedule(
    @SerializedName("workTime") val workTime: String?,
    @SerializedName("timezone") val timezone: TimeZone?,
    @SerializedName("weekDays") val weekDays: List<WeekDay>?
)
