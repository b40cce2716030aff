/*
 * Events a billing listener can receive; Purchases and Failure are plain classes, so two instances
 * compare by reference, not by contents.
 */
package org.elvefen.authv2.data

sealed interface GooglePlayBillingUpdate {
  class Purchases(val purchases: List<GooglePlayPurchase>) : GooglePlayBillingUpdate
  class Failure(val reason: GooglePlayFailureReason) : GooglePlayBillingUpdate
  data object UserCancelled : GooglePlayBillingUpdate
  data object ItemAlreadyOwned : GooglePlayBillingUpdate
}
