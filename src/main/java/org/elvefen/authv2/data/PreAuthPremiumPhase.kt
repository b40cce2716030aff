/*
 * Lists the journal phases of a premium purchase, each paired with a fixed integer code used in
 * its serialized form.
 */
package org.elvefen.authv2.data

import java.io.IOException

enum class PreAuthPremiumPhase(val wireCode: Int) {
    BEGINNING(0),
    READY_TO_PURCHASE(1),
    AWAITING_GOOGLE_PLAY(2),
    PENDING_GOOGLE_PLAY(3),
    CONFIRMING(4),
    POLLING_STATUS(5),
    ACTIVE_AWAITING_OTP(6),
    REQUIRES_RECOVERY(7),
    ;

    companion object {
        /**
         * An unmatched code, such as 8, throws IOException rather than returning null.
         */
        @Throws(IOException::class)
        fun fromWireCode(code: Int): PreAuthPremiumPhase =
            entries.firstOrNull { it.wireCode == code }
                ?: throw IOException("Unknown premium journal phase")
    }
}
