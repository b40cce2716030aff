/*
 * Catalog loading lifecycle; only Ready carries a catalog, while the other three states carry
 * nothing.
 */
package org.elvefen.authv2.domain

sealed interface OtpProviderCatalogState {
    data object NotRequested : OtpProviderCatalogState

    data object Loading : OtpProviderCatalogState

    data class Ready(val catalog: OtpProviderCatalog) : OtpProviderCatalogState

    data object Unavailable : OtpProviderCatalogState
}
