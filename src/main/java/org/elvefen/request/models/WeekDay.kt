/*
 * One schedule day read from JSON: a status, a day label and its time slots, each nullable when
 * absent.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WeekDay(
    @SerializedName("status") val status: String?,
    @SerializedName("day") val day: String?,
    @SerializedName("slots") val slots: List<TimeSlot>?
) : Parcelable
