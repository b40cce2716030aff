package org.elvefen.authv2.data

/**
 * Recovery details without server-supplied human-readable text. These values may be mapped to generic local UI strings.
 */
enum class PreAuthPremiumRecoveryReason {
    NETWORK,
    STORE_UNAVAILABLE,
    PRODUCT_UNAVAILABLE,
    INVALID_CONTEXT,
    PURCHASE_CANCELLED,
    PURCHASE_INACTIVE,
    RESPONSE_MISMATCH,
    /**
     * Stored journal exists but cannot be read, as opposed to holding no records.
     */
    JOURNAL_UNREADABLE,
    EXPIRED,
    UNKNOWN
}
