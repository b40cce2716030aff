/*
 * Room entity and Gson model for a complaint category with its subs; id plus type is the primary
 * key, type defaults to 3 and expire to 0.
 */
package org.elvefen.report.models

import android.os.Parcelable
import androidx.room.Entity
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(primaryKeys = ["id", "type"])
data class ComplaintCategory(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("subs")
    val subs: List<Complaint>,
    var type: Int = 3,
    var expire: Long = 0L,
) : Parcelable
