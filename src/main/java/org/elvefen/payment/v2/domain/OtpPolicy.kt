/*
 * Holds the expiry, attempt, resend and retry-delay settings for one-time passwords.
 */
package org.elvefen.payment.v2.domain

data class OtpPolicy(
    val expiresAtEpochSeconds: Long?,
    val maxAttempts: Int?,
    val attemptsLeft: Int?,
    val resendsLeft: Int?,
    val retryAfterSeconds: Long,
)
