/*
 * Starts or retries passkey creation. A stored ceremony that is still usable is launched again
 * without calling the gateway. Otherwise a fresh ceremony is prepared. If the account already has
 * a passkey, it is reported as a successful creation and registration is not launched.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Intent

internal suspend fun AuthCoordinatorViewModel.runPasskeyRegistration(
    retryExactCompletion: Boolean,
    gateway: PasskeyGateway
) {
    if (retryExactCompletion) {
        val success = gateway.retryRegistrationCompletion()
        handlePasskeyRegistrationResult(success)
    } else {
        // `takeIf` turns a stored ceremony that fails `isUsable` into null, so both a missing and
        // an unusable ceremony lead to a new preparation.
        val existing = passkeyRegistrationCeremony?.takeIf { it.isUsable() }
        if (existing != null) {
            launchPasskeyRegistration(existing)
            // Returning here stops a second ceremony from being prepared after the stored one has
            // been launched.
            return
        }
        val preparation = gateway.prepareRegistration()
        when (preparation) {
            is PasskeyPreparationResult.Ready -> {
                val ceremony = preparation.ceremony
                if (ceremony.accountAlreadyHasPasskey) {
                    // The flow is cleared with `expirePreparation` set to false. Success is then
                    // reported through the credential onboarding path, the same path a real
                    // creation takes.
                    clearPasskeyRegistrationFlow(expirePreparation = false)
                    applyCredentialOnboardingResult(
                        setup = AuthV2Intent.PasskeyCreationSucceeded
                    )
                } else {
                    launchPasskeyRegistration(ceremony)
                }
            }
            // The failure mapping matches passkey authentication: outages and protocol errors give
            // `FAILED`, and missing authentication or a disabled feature gives `UNAVAILABLE`.
            PasskeyPreparationResult.NetworkUnavailable,
            PasskeyPreparationResult.DependencyUnavailable -> {
                setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
            }
            PasskeyPreparationResult.AuthenticationRequired,
            PasskeyPreparationResult.Disabled -> {
                setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
            }
            PasskeyPreparationResult.ProtocolFailure -> {
                setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
            }
        }
    }
}
