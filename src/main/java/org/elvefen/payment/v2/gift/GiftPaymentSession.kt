/*
 * Gift payment contract: callers observe state and drive the flow through suspend actions.
 */
package org.elvefen.payment.v2.gift

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

interface GiftPaymentSession {
    val state: StateFlow<GiftPaymentState>
    suspend fun start()
    suspend fun restore()
    suspend fun submitOtp(code: String)
    suspend fun resendOtp()
    suspend fun launchGooglePlay(activity: Activity, canLaunch: () -> Boolean = { true })
    /**
     * Without an override, the fallback returns false.
     */
    suspend fun selectGooglePlayFallback(): Boolean = false
    suspend fun retry()
    fun dismissTerminal()
}
