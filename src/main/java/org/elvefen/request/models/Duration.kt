/*
 * Holds nullable min, default and max Float values, each under the JSON key of the same name.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Duration(
        @SerializedName("min") val min: Float?,
        @SerializedName("default") val default: Float?,
        @SerializedName("max") val max: Float?
)
