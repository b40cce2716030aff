/*
 * Holds the identifiers for a Google Play purchase, and the constructor rejects any instance whose
 * fields fail the machine-value check.
 */
package org.elvefen.payment.v2.domain

data class GooglePlayContext(
    val productId: String,
    val basePlanId: String?,
    val obfuscatedAccountId: String,
    val obfuscatedProfileId: String,
) {
    /**
     * A failed check throws IllegalArgumentException, so an invalid context is never built.
     * Product and plan ids are capped at 128, account and profile contexts at 64, and a null base
     * plan id is allowed.
     */
    init {
        require(productId.isValidMachineValue(128)) { "Invalid Google Play product id" }
        require(basePlanId == null || basePlanId.isValidMachineValue(128)) { "Invalid Google Play base plan id" }
        require(obfuscatedAccountId.isValidMachineValue(64)) { "Invalid Google Play account context" }
        require(obfuscatedProfileId.isValidMachineValue(64)) { "Invalid Google Play profile context" }
    }
}
