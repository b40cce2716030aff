package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/** Request entity for audience creation. */
data class CreateAudience(
    @SerializedName("title") val title: String,
    @SerializedName("countryCodes") val countryCodes: Set<String>? = null,
    @SerializedName("regionCodes") val regionCodes: Map<String, Set<String>>? = null
)
