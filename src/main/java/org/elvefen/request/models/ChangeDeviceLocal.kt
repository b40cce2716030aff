/*
 * Carries one locale string that Gson writes or reads under the key locale.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ChangeDeviceLocal(
    @SerializedName("locale")
    val locale: String
)
