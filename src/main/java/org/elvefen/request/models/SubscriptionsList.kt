/*
 * Gson model that maps the JSON "subscriptions" array onto a list of Subscriptions.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SubscriptionsList(
        @SerializedName("subscriptions")
        val subscriptions: ArrayList<Subscriptions>
)
