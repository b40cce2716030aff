/*
 * Starts a passkey registration ceremony by clearing any pending registration body, asking the
 * server for registration options, and building a ceremony from them. The ceremony holds the
 * WebAuthn request JSON, the request id, an absolute expiry and a flag for existing credentials.
 * Failures come back as preparation results rather than thrown exceptions, except cancellation.
 */
package org.elvefen.authv2.data

import java.io.IOException
import java.util.concurrent.CancellationException

import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal suspend fun ChatPasskeyGateway.prepareRegistrationStep(): PasskeyPreparationResult<PasskeyRegistrationCeremony> {
    // Wipe any previously prepared registration body before starting a new ceremony.
    pendingRegistrationBody?.fill(0)
    pendingRegistrationBody = null

    val response =
        try {
            networkController.requestPasskeyRegistrationOptions(
                AuthV2Protos.PasskeyRegistrationOptionsRequest.getDefaultInstance().toByteArray(),
            )
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as a failure; it must
            // come before the Throwable catch.
            throw error
        } catch (_: IOException) {
            return PasskeyPreparationResult.NetworkUnavailable
        } catch (error: Throwable) {
            Log.w(ChatPasskeyGateway.TAG, "Unable to request passkey registration options", error)
            return PasskeyPreparationResult.ProtocolFailure
        }

    Log.i(ChatPasskeyGateway.TAG, "Passkey registration options completed httpStatus=${response.httpStatus} code=${response.logResultCode()}")
    if (!response.isSuccessful) {
        // A missing server error is passed on as null for the mapper to handle.
        return mapPreparationError(response.error.orElse(null))
    }

    val optionsResponse =
        response.result.orElse(null)
            ?: return PasskeyPreparationResult.ProtocolFailure
    val options =
        runCatching { PasskeyWebAuthnJson.registrationRequest(optionsResponse) }
            .getOrElse { error ->
                Log.w(ChatPasskeyGateway.TAG, "Invalid passkey registration options", error)
                return PasskeyPreparationResult.ProtocolFailure
            }

    return PasskeyPreparationResult.Ready(
        PasskeyRegistrationCeremony(
            requestJson = options,
            requestId = optionsResponse.requestId.toByteArray(),
            expiresAtEpochMillis = System.currentTimeMillis() + Integer.toUnsignedLong(optionsResponse.timeoutMs),
            accountAlreadyHasPasskey = optionsResponse.excludeCredentialsCount > 0,
        ),
    )
}
