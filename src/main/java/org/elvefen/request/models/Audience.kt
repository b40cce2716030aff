/*
 * Gson model of an audience with ids, title, creation time and country and region selections;
 * every field is nullable and defaults to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Audience(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("userId") val userId: Int? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("countryNames") var countryNames: List<String>? = null,
    @SerializedName("regionNames") var regionNames: List<String>? = null,
    @SerializedName("countryCodes") val countryCodes: Set<String>? = null,
    @SerializedName("regionCodes") val regionCodes: Map<String, Set<String>>? = null,
    @SerializedName("createdAt") val createdAt: String? = null
)
