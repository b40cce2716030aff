/*
 * Pairs a phone value with a code, both nullable, readable by Gson and Parcelable through
 * Parcelize.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Contacts(
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("code")
    val code: String?
) : Parcelable
