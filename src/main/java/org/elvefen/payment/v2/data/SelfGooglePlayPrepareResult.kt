/*
 * Preparing either succeeds with a price that may be null, or fails.
 */
package org.elvefen.payment.v2.data

sealed interface SelfGooglePlayPrepareResult {
    data class Ready(val localizedPrice: String?) : SelfGooglePlayPrepareResult
    data class Failure(val reason: SelfGooglePlayFailure) : SelfGooglePlayPrepareResult
}
