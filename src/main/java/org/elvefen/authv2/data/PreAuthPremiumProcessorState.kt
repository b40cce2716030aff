/*
 * Models the states a premium purchase processor exposes, from Idle through store, processing,
 * pending and OTP stages to a recoverable failure. Every state except Idle carries a local id.
 * Each such state overrides toString to redact identifiers, so printing a state never shows the
 * phone number or ids.
 */
package org.elvefen.authv2.data

sealed interface PreAuthPremiumProcessorState {
    data object Idle : PreAuthPremiumProcessorState
    class Starting(val localId: String, val phoneE164: String) : PreAuthPremiumProcessorState {
        override fun toString(): String = "Starting(identifiers=<redacted>)"
    }
    class AwaitingStore(
        val localId: String,
        val phoneE164: String,
        val localizedPrice: String?,
    ) : PreAuthPremiumProcessorState {
        /**
         * Reports only whether a localized price is present, never the price text.
         */
        override fun toString(): String =
            "AwaitingStore(identifiers=<redacted>, localizedPricePresent=${localizedPrice != null})"
    }
    class Processing(val localId: String, val phoneE164: String) : PreAuthPremiumProcessorState {
        override fun toString(): String = "Processing(identifiers=<redacted>)"
    }
    class Pending(val localId: String, val phoneE164: String) : PreAuthPremiumProcessorState {
        override fun toString(): String = "Pending(identifiers=<redacted>)"
    }
    class ActiveAwaitingOtp(
        val localId: String,
        val phoneE164: String,
        val otpProviderId: String,
    ) : PreAuthPremiumProcessorState {
        override fun toString(): String = "ActiveAwaitingOtp(identifiers=<redacted>)"
    }
    /**
     * The phone number may be null here, unlike in every other state that holds it.
     */
    class Recoverable(
        val localId: String,
        val phoneE164: String?,
        val reason: PreAuthPremiumRecoveryReason,
    ) : PreAuthPremiumProcessorState {
        override fun toString(): String = "Recoverable(identifiers=<redacted>, reason=$reason)"
    }
}
