/*
 * Models a catalog fetch as a closed set of outcomes: a list of offers, or an error code with
 * retry hints.
 */
package org.elvefen.payment.v2.catalog

import clientapi.common.v1.ErrorCode

sealed interface SubscriptionCatalogResult {
    data class Success(
        val offers: List<SubscriptionCatalogOffer>,
    ) : SubscriptionCatalogResult

    /**
     * retryAfterSeconds is nullable and is set separately from retryable.
     */
    data class Failure(
        val code: ErrorCode,
        val retryable: Boolean,
        val retryAfterSeconds: Long?,
    ) : SubscriptionCatalogResult
}
