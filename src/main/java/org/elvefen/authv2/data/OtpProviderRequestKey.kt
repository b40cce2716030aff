package org.elvefen.authv2.data

/** Key identifying a provider metadata request by country region code. */
data class OtpProviderRequestKey(val countryRegionCode: String)
