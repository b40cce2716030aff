/*
 * Carries a purchase's identifiers and its confirmation deadline in epoch seconds.
 */
package org.elvefen.authv2.domain

class GooglePlayPurchaseContext(
    val purchaseId: String,
    val productId: String,
    val basePlanId: String,
    val confirmationDeadlineEpochSeconds: Long,
    val obfuscatedExternalAccountId: String
) {
    /**
     * Keeps every field value out of string output and logs.
     */
    override fun toString(): String = "GooglePlayPurchaseContext(<redacted>)"
}
