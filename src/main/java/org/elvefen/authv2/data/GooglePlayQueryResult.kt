/*
 * Result of a purchase query: either a purchase list, which may be empty, or a failure reason.
 */
package org.elvefen.authv2.data

sealed interface GooglePlayQueryResult {
  class Success(val purchases: List<GooglePlayPurchase>) : GooglePlayQueryResult
  class Failure(val reason: GooglePlayFailureReason) : GooglePlayQueryResult
}
