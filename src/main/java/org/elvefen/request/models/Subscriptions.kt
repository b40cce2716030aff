/*
 * Gson model for a subscription: its type, start and expiry dates kept as unparsed strings, an
 * auto-renewal flag and an offer id, all nullable.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Subscriptions(
	@SerializedName("type") val type: String?,
	@SerializedName("startDate") val startDate: String?,
	@SerializedName("expireDate") val expireDate: String?,
	@SerializedName("autoRenewing") val autoRenewing: Boolean?,
	@SerializedName("offerId") val offerId: String?
)
