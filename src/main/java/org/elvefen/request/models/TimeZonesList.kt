/*
 * Room entity holding a Gson-mapped nullable list of TimeZone, with an id and an expire value that
 * both default to null.
 */
package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
data class TimeZonesList(
	@PrimaryKey
	var id : Long? = null,
	@SerializedName("timezones")
	val timezones: List<TimeZone>?,
	var expire : Long? = null,
)
