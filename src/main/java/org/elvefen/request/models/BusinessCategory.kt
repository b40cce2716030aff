/*
 * Holds a category's id and name, both nullable, and is Parcelable through Parcelize.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class BusinessCategory(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?
) : Parcelable
