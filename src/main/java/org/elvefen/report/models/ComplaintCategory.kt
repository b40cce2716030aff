package org.elvefen.report.models

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity
data class ComplaintCategory(
    @PrimaryKey
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("subs")
    val subs: List<Complaint>,
    var type: Int = 3,
    var expire: Long = 0L,
) : Parcelable
