/*
 * Outcome of a launch attempt; Failure is the only case that carries a GooglePlayFailureReason.
 */
package org.elvefen.authv2.data

sealed interface GooglePlayLaunchResult {
  data object Launched : GooglePlayLaunchResult
  data object UserCancelled : GooglePlayLaunchResult
  data object ItemAlreadyOwned : GooglePlayLaunchResult
  class Failure(val reason: GooglePlayFailureReason) : GooglePlayLaunchResult
}
