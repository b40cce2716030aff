/*
 * Room entity and Parcelable with a nullable Long primary key defaulting to null, plus Gson-mapped
 * nullable name and offset strings.
 */
package org.elvefen.request.models

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Entity
@Parcelize
data class TimeZone(
    @PrimaryKey
    var id : Long? = null,
    @SerializedName("name")
    val name : String?,
    @SerializedName("offset")
    val offset : String?
    ) : Parcelable
