package org.elvefen.authv2.data

import org.elvefen.authv2.domain.OtpProviderCatalog

/**
 * Sealed, so a when over these outcomes needs no else branch.
 */
sealed interface OtpProviderCatalogResult {
    data class Success(val catalog: OtpProviderCatalog) : OtpProviderCatalogResult

    /** The catalog could not be obtained. */
    data object Unavailable : OtpProviderCatalogResult
}
