/*
 * One Google Play purchase mapped into the app's own types.
 */
package org.elvefen.payment.v2.data

data class SelfGooglePlayPurchase(
    val products: Set<String>,
    val state: SelfGooglePlayPurchaseState,
    val purchaseToken: String,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?,
    val acknowledged: Boolean,
    val autoRenewing: Boolean,
    val purchaseTimeEpochMillis: Long,
) {
    /**
     * Prints only the state and two flags, so the products, token, ids and purchase time stay out
     * of the string.
     */
    override fun toString(): String = buildString {
        append("SelfGooglePlayPurchase(")
        append("state=").append(state)
        append(", acknowledged=").append(acknowledged)
        append(", autoRenewing=").append(autoRenewing)
        append(", proof=<redacted>)")
    }
}
