/*
 * Parcelable complaint subcategory that Gson reads from the id, name and description keys.
 */
package org.elvefen.report.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Complaint(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
) : Parcelable
