/*
 * Payment phases with stable integer codes for serialization.
 */
package org.elvefen.payment.v2.gift

import java.io.IOException

enum class GiftPaymentPhase(val wireCode: Int) {
    CREATING(0), READY_FOR_STORE(1), AWAITING_STORE(2), STORE_PENDING(3), CONFIRMING(4),
    OTP_REQUIRED(5), POLLING_STATUS(6), PAID_AWAITING_DELIVERY(7), DELIVERED(8),
    CLOSED(9), REQUIRES_RECOVERY(10), PROVIDER_UNAVAILABLE(11), FALLBACK_SELECTED(12);

    companion object {
        /**
         * Looks up the code among the entries, so a value such as 13 throws rather than returning
         * null.
         */
        @Throws(IOException::class)
        fun fromWire(value: Int): GiftPaymentPhase =
            entries.firstOrNull { it.wireCode == value } ?: throw IOException("Unknown gift phase")
    }
}
