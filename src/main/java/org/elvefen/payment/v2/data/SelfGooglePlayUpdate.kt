/*
 * Represents what a Google Play purchase flow reports back: a batch of purchases, an already-owned
 * item, a user cancellation, or a failure.
 */
package org.elvefen.payment.v2.data

sealed interface SelfGooglePlayUpdate {
    data class Purchases(
        val purchases: List<SelfGooglePlayPurchase>,
    ) : SelfGooglePlayUpdate

    data class ItemAlreadyOwned(
        val localId: String,
    ) : SelfGooglePlayUpdate

    data class UserCancelled(
        val localId: String,
    ) : SelfGooglePlayUpdate

    /**
     * Unlike the other cases, a failure may carry no localId.
     */
    data class Failure(
        val reason: SelfGooglePlayFailure,
        val localId: String? = null,
    ) : SelfGooglePlayUpdate
}
