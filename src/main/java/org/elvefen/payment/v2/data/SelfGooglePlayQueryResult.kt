/*
 * A purchase query yields either a purchase list, which may be empty, or one failure reason.
 */
package org.elvefen.payment.v2.data

sealed interface SelfGooglePlayQueryResult {
    data class Success(val purchases: List<SelfGooglePlayPurchase>) : SelfGooglePlayQueryResult
    data class Failure(val reason: SelfGooglePlayFailure) : SelfGooglePlayQueryResult
}
