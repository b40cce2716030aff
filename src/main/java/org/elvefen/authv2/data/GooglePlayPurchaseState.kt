/*
 * State held by each GooglePlayPurchase; a `when` on it must cover all three values.
 */
package org.elvefen.authv2.data

enum class GooglePlayPurchaseState {
  PURCHASED,
  PENDING,
  UNSPECIFIED
}
