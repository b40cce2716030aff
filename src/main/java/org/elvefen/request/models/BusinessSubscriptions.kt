/*
 * Wraps a single subscription id carried under the subscription_id JSON key.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BusinessSubscriptions(
    @SerializedName("subscription_id") val subscriptionId: String
)
