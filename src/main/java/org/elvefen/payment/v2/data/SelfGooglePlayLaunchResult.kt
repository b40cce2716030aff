/*
 * The outcome of starting a purchase flow, where cancellation and an already-owned item are
 * separate cases rather than failures.
 */
package org.elvefen.payment.v2.data

sealed interface SelfGooglePlayLaunchResult {
    data object Launched : SelfGooglePlayLaunchResult
    data object UserCancelled : SelfGooglePlayLaunchResult
    data object ItemAlreadyOwned : SelfGooglePlayLaunchResult
    data class Failure(val reason: SelfGooglePlayFailure) : SelfGooglePlayLaunchResult
}
