/*
 * One purchase with its product ids, state, token, account id, acknowledgement and renewal flags,
 * and purchase time.
 */
package org.elvefen.authv2.data

class GooglePlayPurchase(
  val products: Set<String>,
  val state: GooglePlayPurchaseState,
  val purchaseToken: String,
  val obfuscatedAccountId: String?,
  val acknowledged: Boolean,
  val autoRenewing: Boolean,
  val purchaseTimeEpochMillis: Long
) {
  /**
   * Prints only state and the two flags, with a fixed placeholder instead of any identifying
   * value.
   */
  override fun toString(): String {
    return "GooglePlayPurchase(state=$state, acknowledged=$acknowledged, autoRenewing=$autoRenewing, proof=<redacted>)"
  }
}
