package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Both phone and code are nullable, and either may be absent.
 */
data class Contacts(
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("code")
    val code: String?
)
