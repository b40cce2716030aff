/*
 * A Parcelable work schedule read from JSON: a work-time string, a time zone and the per-day
 * WeekDay list, each nullable when absent.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WorkSchedule(
    @SerializedName("workTime") val workTime: String?,
    @SerializedName("timezone") val timezone: TimeZone?,
    @SerializedName("weekDays") val weekDays: List<WeekDay>?
) : Parcelable
