/*
 * Gson-mapped daily budget bounds, a Duration and a float coefficient, each allowed to be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BudgetConfigsResponse(@SerializedName("dailyBudget") val dailyBudget: Budget?, @SerializedName("duration") val duration: Duration?, @SerializedName("coefficient") val coefficient: Float?)
