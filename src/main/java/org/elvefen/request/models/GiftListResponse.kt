/*
 * Gson wrapper for the JSON "gifts" array, null when absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GiftListResponse(
    @SerializedName("gifts")
    val gifts: ArrayList<Gift>?
)
