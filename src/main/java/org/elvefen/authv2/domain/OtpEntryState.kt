/*
 * Immutable snapshot of code entry: typed digits, verification status, countdowns and failure
 * count; defaults describe a fresh, empty entry.
 */
package org.elvefen.authv2.domain

data class OtpEntryState(
    val code: String = "",
    val status: OtpEntryStatus = OtpEntryStatus.ENTERING,
    val resendSecondsRemaining: Int = DEFAULT_RESEND_SECONDS,
    val retrySecondsRemaining: Int = 0,
    val failedAttempts: Int = 0,
    val isResending: Boolean = false,
    val deliveryUnknown: Boolean = false
) {
    /**
     * Compares length exactly, so six characters pass while five or seven fail.
     */
    val isCodeComplete: Boolean
        get() = code.length == CODE_LENGTH

    companion object {
        const val CODE_LENGTH = 6
        const val DEFAULT_RESEND_SECONDS = 60
    }
}
