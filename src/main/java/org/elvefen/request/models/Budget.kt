/*
 * Gson-mapped min, default and max float bounds, each null if absent from input.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Budget(@SerializedName("min") val min: Float?, @SerializedName("default") val default: Float?, @SerializedName("max") val max: Float?)
