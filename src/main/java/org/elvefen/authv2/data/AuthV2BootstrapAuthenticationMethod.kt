/*
 * Maps the integer code stored for the sign-in method used during bootstrap to its enum value.
 */
package org.elvefen.authv2.data

import java.io.IOException

enum class AuthV2BootstrapAuthenticationMethod(
    val wireCode: Int,
) {
    OTP(0),
    PASSKEY(1),
    FEDERATED(2),
    ;

    companion object {
        /**
         * Scans the entries for a matching code; an unknown code throws IOException instead of
         * returning null.
         */
        @Throws(IOException::class)
        fun fromWireCode(value: Int): AuthV2BootstrapAuthenticationMethod =
            entries.firstOrNull { it.wireCode == value }
                ?: throw IOException("Unknown Auth V2 bootstrap authentication method")
    }
}
