/*
 * Holds a nullable timezone, a status flag, seven day-named flags, and a reassignable mutable map
 * from String keys to TimeSlot lists that starts empty.
 */
package org.elvefen.business.viewmodels

import org.elvefen.request.models.TimeSlot

data class WorkTimeSettingsState(
    val timezone: String?,
    val status: Boolean,
    var workTimes: MutableMap<String, List<TimeSlot>> = mutableMapOf(),
    val monday: Boolean,
    val tuesday: Boolean,
    val wednesday: Boolean,
    val thursday: Boolean,
    val friday: Boolean,
    val saturday: Boolean,
    val sunday: Boolean,
)
