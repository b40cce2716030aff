/*
 * Gson wrapper around a JSON "ids" array of Long values, nullable.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class IdsResponse(
    @SerializedName("ids")
    val ids: ArrayList<Long>?
)
