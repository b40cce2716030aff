/*
 * Contract for a self-payment flow: suspend calls drive it, and its progress is observed through
 * the state flow.
 */
package org.elvefen.payment.v2.domain

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

interface SelfPaymentSession {
    val state: StateFlow<SelfPaymentState>
    suspend fun start()
    suspend fun restore()
    suspend fun submitOtp(code: String)
    suspend fun resendOtp()
    suspend fun retry()

    /**
     * Returns false by default, so there is no fallback unless an implementation overrides it.
     */
    suspend fun selectGooglePlayFallback(product: PaymentProduct): Boolean = false

    suspend fun launchGooglePlay(
        activity: Activity,
        canLaunch: () -> Boolean = { true },
    )

    suspend fun restartExpiredSession(expected: SelfPaymentState.SessionExpired)

    fun dismissTerminal()
}
