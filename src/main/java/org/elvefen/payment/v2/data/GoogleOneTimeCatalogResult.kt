/*
 * A one-time catalog read either succeeds with a list of items or fails with a reason.
 */
package org.elvefen.payment.v2.data

sealed interface GoogleOneTimeCatalogResult {
    data class Success(val items: List<GoogleOneTimeCatalogItem>) : GoogleOneTimeCatalogResult
    data class Failure(val reason: SelfGooglePlayFailure) : GoogleOneTimeCatalogResult
}
