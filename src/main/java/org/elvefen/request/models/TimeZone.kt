package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

/**
 * Only name and offset carry SerializedName; id is the Room primary key.
 */
@Entity
data class TimeZone(
    @PrimaryKey
    var id : Long? = null,
    @SerializedName("name")
    val name : String?,
    @SerializedName("offset")
    val offset : String?
    )
