package org.elvefen.authv2.data

/** Loads the OTP provider catalog for a country region code. */
internal interface OtpProviderCatalogGateway {
    /**
     * The outcome is Success with a catalog, or Unavailable.
     */
    suspend fun getProviders(countryRegionCode: String): OtpProviderCatalogResult
}
