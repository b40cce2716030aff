/*
 * Holds one campaign as Gson parses it from JSON, each property read from the key named in its
 * SerializedName annotation. All properties are nullable with null defaults, so a key missing from
 * the payload leaves its property null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Content and prices parse into their own model types, while country and region codes stay plain
 * string lists.
 */
data class Campaigns (
    @SerializedName("id")
    val id              : Long?               = null,
    @SerializedName("content")
    val content         : CampaignsContent?   = null,
    @SerializedName("countriesCodes")
    val countriesCodes  : List<String>?       = null,
    @SerializedName("regionsCodes")
    val regionsCodes    : List<String>?       = null,
    @SerializedName("type")
    val type            : Int?                = null,
    @SerializedName("url")
    val url             : String?             = null,
    @SerializedName("createdAt")
    val createdAt       : String?             = null,
    @SerializedName("status")
    val status          : Int?                = null,
    @SerializedName("audienceId")
    val audienceId      : Int?                = null,
    @SerializedName("prices")
    val prices          : Prices?             = null,
    @SerializedName("durationDay")
    val durationDay     : Int?                = null,
    @SerializedName("audienceTitle")
    val audienceTitle   : String?             = null,
    @SerializedName("rejectedReason")
    val rejectedReason  : String?             = null
)
