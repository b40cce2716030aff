/*
 * Holds one backend reply about a gift intent, with status and error kinds plus optional details.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney

data class GiftBackendResult(
    val status: GiftIntentStatusKind,
    val error: GiftErrorKind,
    val intentId: String?,
    val transactionId: String?,
    val googlePlayContext: GooglePlayContext?,
    val amount: PaymentMoney?,
    val otpPolicy: OtpPolicy,
    val updatedAtEpochSeconds: Long?,
)
