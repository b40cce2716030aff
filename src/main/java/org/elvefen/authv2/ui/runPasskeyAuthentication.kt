/*
 * Starts or retries passkey sign-in. A retry only reruns the gateway's completion step and passes
 * its result to the shared handler. Otherwise a ceremony is prepared and stored, the state is
 * marked as showing the platform prompt, and a launch effect carrying the request JSON is sent.
 * Each preparation failure ends in a status of `FAILED` or `UNAVAILABLE`.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer

internal suspend fun AuthCoordinatorViewModel.runPasskeyAuthentication(
    retryExactCompletion: Boolean,
    gateway: PasskeyGateway,
    automatic: Boolean
) {
    // The retry path skips preparation entirely. No new ceremony is requested, and the stored
    // ceremony is left unchanged.
    if (retryExactCompletion) {
        val success = gateway.retryAuthenticationCompletion()
        handlePasskeyAuthenticationResult(success)
    } else {
        val preparation = preparePasskeyAuthentication(
            gateway = gateway,
            automatic = automatic
        )
        when (preparation) {
            is PasskeyPreparationResult.Ready -> {
                // Stored on the view model because the effect sent below carries only the request
                // JSON and the automatic flag.
                passkeyAuthenticationCeremony = preparation.ceremony
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyPlatformPromptShown
                )
                // Cleared before sending, because sending on the channel can suspend while the
                // buffer is full.
                passkeyJob = null
                effectChannel.send(
                    AuthV2Effect.LaunchPasskeyAuthentication(
                        requestJson = preparation.ceremony.requestJson,
                        automatic = automatic
                    )
                )
            }
            // Network or dependency outages and protocol failures map to `FAILED`. Missing
            // authentication or a disabled feature maps to `UNAVAILABLE`.
            PasskeyPreparationResult.NetworkUnavailable,
            PasskeyPreparationResult.DependencyUnavailable -> {
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
            }
            PasskeyPreparationResult.AuthenticationRequired,
            PasskeyPreparationResult.Disabled -> {
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.UNAVAILABLE)
            }
            PasskeyPreparationResult.ProtocolFailure -> {
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
            }
        }
    }
}
