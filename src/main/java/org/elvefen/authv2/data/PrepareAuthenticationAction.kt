/*
 * Asks the server for passkey authentication options and turns them into a ceremony the platform
 * can run. The bootstrap journal is checked first. An empty journal passes, and an unanswered OTP
 * request still at OTP_REQUEST_PREPARED is cleared and replaced. Any other entry, or an unreadable
 * journal, stops with ProtocolFailure before the network is touched. Network, HTTP and parse
 * failures each map to a PasskeyPreparationResult.
 */
package org.elvefen.authv2.data

import java.io.IOException
import java.util.concurrent.CancellationException
import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal class PrepareAuthenticationAction(
  private val gateway: ChatPasskeyGateway,
  private val e164Hint: String?,
) {
  suspend operator fun invoke(): PasskeyPreparationResult<PasskeyAuthenticationCeremony> {
    when (val result = gateway.bootstrapStore.read()) {
      AuthV2BootstrapReadResult.Empty -> Unit
      is AuthV2BootstrapReadResult.Ready -> {
        // Only an unanswered OTP request may be replaced by a passkey attempt.
        if (
          result.record.responseBody == null &&
          result.record.phase == AuthV2BootstrapPhase.OTP_REQUEST_PREPARED
        ) {
          try {
            gateway.bootstrapStore.clear()
          } catch (clearError: Throwable) {
            Log.w(ChatPasskeyGateway.TAG, "Unable to replace unfinished Auth V2 authentication", clearError)
            return PasskeyPreparationResult.ProtocolFailure
          }
        } else {
          return PasskeyPreparationResult.ProtocolFailure
        }
      }
      is AuthV2BootstrapReadResult.Unreadable -> {
        Log.w(ChatPasskeyGateway.TAG, "Auth V2 bootstrap journal is unreadable", result.cause)
        return PasskeyPreparationResult.ProtocolFailure
      }
    }

    val response = try {
      gateway.networkController.requestPasskeyAuthenticationOptions(
        AuthV2Protos.PasskeyAuthenticationOptionsRequest.getDefaultInstance().toByteArray(),
      )
    } catch (error: CancellationException) {
      throw error
    } catch (e: IOException) {
      return PasskeyPreparationResult.NetworkUnavailable
    } catch (error: Throwable) {
      Log.w(ChatPasskeyGateway.TAG, "Unable to request passkey authentication options", error)
      return PasskeyPreparationResult.ProtocolFailure
    }

    Log.i(ChatPasskeyGateway.TAG, "Passkey authentication options completed httpStatus=${response.httpStatus}")
    // A non-success response is mapped by gateway.mapPreparationError, and a success with no body
    // counts as a protocol failure.
    if (!response.isSuccessful) return gateway.mapPreparationError(response.error.orElse(null))
    val options = response.result.orElse(null) ?: return PasskeyPreparationResult.ProtocolFailure
    val requestJson = try {
      PasskeyWebAuthnJson.authenticationRequest(options)
    } catch (error: Throwable) {
      Log.w(ChatPasskeyGateway.TAG, "Invalid passkey authentication options", error)
      return PasskeyPreparationResult.ProtocolFailure
    }
    return PasskeyPreparationResult.Ready(
      PasskeyAuthenticationCeremony(
        requestJson = requestJson,
        requestId = options.requestId.toByteArray(),
        e164Hint = e164Hint,
        expiresAtEpochMillis = System.currentTimeMillis() + java.lang.Integer.toUnsignedLong(options.timeoutMs),
      ),
    )
  }
}
