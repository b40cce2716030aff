/*
 * Holds a passkey sign-in request's JSON, id bytes, optional e164 hint and expiry time, and checks
 * whether it can still be used.
 */
package org.elvefen.authv2.data

data class PasskeyAuthenticationCeremony(
    val requestJson: String,
    val requestId: ByteArray,
    val e164Hint: String?,
    val expiresAtEpochMillis: Long
) {
    /**
     * Needs a 16-byte request id and an expiry strictly after now, so expiry 1000 with now 1000
     * gives false.
     */
    fun isUsable(now: Long = System.currentTimeMillis()): Boolean =
        requestId.size == REQUEST_ID_BYTES &&
            expiresAtEpochMillis > now

    private companion object {
        const val REQUEST_ID_BYTES = 16
    }
}
