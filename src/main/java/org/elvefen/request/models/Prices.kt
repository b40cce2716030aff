/*
 * Total and daily budget figures as nullable integers, null unless supplied.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Prices(
    @SerializedName("totalBudget") val totalBudget: Int? = null,
    @SerializedName("dailyBudget") val dailyBudget: Int? = null,
)
