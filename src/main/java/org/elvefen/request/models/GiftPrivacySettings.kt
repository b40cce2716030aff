/*
 * Gson model of one gift's visibility settings, keyed by gift id; every field nullable.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class GiftPrivacySettings(
    @SerializedName("giftId")
    val giftId: Int?,

    @SerializedName("visibility")
    val visibility: Int?,

    @SerializedName("isHidden")
    val isHidden: Boolean? = false
)
