/*
 * Gson model of super-like balances, made Parcelable by @Parcelize so it can be passed between
 * Android components.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Gson fills fields without calling this constructor, so a missing numeric key leaves its field at
 * 0.
 */
@Parcelize
data class SuperLikeBalance(
    @SerializedName("spendable_balance")
    val spendableBalance: Int,
    @SerializedName("earned_balance")
    val earnedBalance: Int,
    @SerializedName("min_earned_to_convert")
    val minEarnedBalance: Int,
    @SerializedName("convert_amount_step")
    val convertAmountStep: Int,
    @SerializedName("exchange_rate")
    val exchangeRate: Float
) : Parcelable
