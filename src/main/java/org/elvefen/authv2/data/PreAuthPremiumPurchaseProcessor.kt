/*
 * Declares the premium purchase processor: observable state and one-shot effects, plus commands to
 * start, launch Google Play, retry, react to foregrounding, and finish after an OTP request.
 */
package org.elvefen.authv2.data

import android.app.Activity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal interface PreAuthPremiumPurchaseProcessor {
    val state: StateFlow<PreAuthPremiumProcessorState>
    val effects: Flow<PreAuthPremiumProcessorEffect>
    fun startPurchase(phoneE164: String, otpProviderId: String)
    fun launchGooglePlay(activity: Activity, localId: String)
    suspend fun completeAfterOtpRequested(localId: String)
    fun retry(localId: String)
    fun onForeground()
}
