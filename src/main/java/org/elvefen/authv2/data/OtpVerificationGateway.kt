/*
 * Suspending contract that verifies an OTP for a number or abandons pending verification.
 */
package org.elvefen.authv2.data

interface OtpVerificationGateway {
    suspend fun verifyOtp(
        e164: String,
        otp: String,
    ): OtpVerificationResult

    suspend fun abandonPendingVerification()
}
