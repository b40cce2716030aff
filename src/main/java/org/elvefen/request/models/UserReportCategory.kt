/*
 * Maps a report category from JSON into a Room table row whose primary key is id.
 */
package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity
data class UserReportCategory(
    @SerializedName("id") @PrimaryKey val id: Int,
    @SerializedName("name") val name: String,
    var expire: Long = 0
)
