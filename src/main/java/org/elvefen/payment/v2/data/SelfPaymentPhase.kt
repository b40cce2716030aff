/*
 * Lists the phases of a self payment, each paired with a distinct integer wireCode, and maps a
 * code back to its phase.
 */
package org.elvefen.payment.v2.data

import java.io.IOException

enum class SelfPaymentPhase(
    val wireCode: Int,
) {
    CREATING(0),
    READY_FOR_STORE(1),
    AWAITING_STORE(2),
    STORE_PENDING(3),
    CONFIRMING(4),
    OTP_REQUIRED(5),
    POLLING_STATUS(6),
    PAID_AWAITING_FULFILLMENT(7),
    FULFILLED(8),
    CLOSED(9),
    REQUIRES_RECOVERY(10),
    BLOCKING_PURCHASE_STATUS(11),
    CLOSING_SUBSCRIPTION_CHECKOUT(12),
    SESSION_EXPIRED(13),
    PROVIDER_UNAVAILABLE(14),
    FALLBACK_SELECTED(15),
    ;

    companion object {
        /**
         * The lookup scans entries in order; a code matching no entry, such as 16 or -1, throws
         * IOException rather than returning null.
         */
        @Throws(IOException::class)
        fun fromWireCode(value: Int): SelfPaymentPhase =
            entries.firstOrNull { it.wireCode == value }
                ?: throw IOException("Unknown payment phase")
    }
}
