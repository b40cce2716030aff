/*
 * Gson model of a conversion result: the updated balance, plus the debited, credited and burned
 * amounts and a percentage ratio.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeConvertResponse(
    val balance: SuperLikeBalance,
    @SerializedName("debited_earned")
    val debitedEarned: Int,
    @SerializedName("credited_amount")
    val creditedAmount: Int,
    @SerializedName("burned_amount")
    val burnedAmount: Int,

    @SerializedName("ratio_percent")
    val ratioPercent: Int
)
