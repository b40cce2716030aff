/*
 * Runs passkey authentication and registration against the server, with each public call taking
 * the mutex for its ceremony type and then moving to the IO dispatcher. Preparation and first
 * completion are handed to action objects that receive this gateway, while retries, abandonment
 * and the shared completion logic live here. Authentication keeps its request in the bootstrap
 * store journal and writes the server's response back into it, so a retry resends the same bytes.
 * Registration keeps its request only in memory, in pendingRegistrationBody. An IOException
 * becomes DeliveryUnknown and keeps the request, and a server error other than
 * DependencyUnavailable drops it.
 */
package org.elvefen.authv2.data

import android.app.Application
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

class ChatPasskeyGateway(
    application: Application,
    internal val networkController: AuthV2NetworkController,
    internal val bootstrapStore: AuthV2BootstrapStore,
    internal val accountAttributesFactory: AuthV2AccountAttributesFactory = AuthV2AccountAttributesFactory(application)
) : PasskeyGateway {

    /**
     * Authentication and registration serialize separately, so a registration call never waits
     * behind an authentication call.
     */
    private val authenticationMutex = Mutex()
    private val registrationMutex = Mutex()
    /**
     * The registration request waiting for completion, which is read by
     * completePendingRegistration and zeroed before every reset to null so the bytes do not
     * linger.
     */
    internal var pendingRegistrationBody: ByteArray? = null

    override suspend fun prepareAuthentication(e164Hint: String?): PasskeyPreparationResult<PasskeyAuthenticationCeremony> =
        authenticationMutex.withLock {
            // The lock is taken before switching dispatcher so the whole network and storage step
            // runs under it; Mutex is not reentrant, so code running inside must not call these
            // public methods again.
            withContext(Dispatchers.IO) {
                prepareAuthenticationOnIo(e164Hint)
            }
        }

    override suspend fun completeAuthentication(
        ceremony: PasskeyAuthenticationCeremony,
        platformResponseJson: String
    ): PasskeyAuthenticationResult = authenticationMutex.withLock {
        withContext(Dispatchers.IO) {
            completeAuthenticationOnIo(ceremony, platformResponseJson)
        }
    }

    override suspend fun prepareRegistration(): PasskeyPreparationResult<PasskeyRegistrationCeremony> =
        registrationMutex.withLock {
            withContext(Dispatchers.IO) {
                prepareRegistrationOnIo()
            }
        }

    override suspend fun completeRegistration(
        ceremony: PasskeyRegistrationCeremony,
        platformResponseJson: String,
        displayName: String
    ): PasskeyRegistrationResult = registrationMutex.withLock {
        withContext(Dispatchers.IO) {
            completeRegistrationOnIo(displayName, ceremony, platformResponseJson)
        }
    }

    override suspend fun retryAuthenticationCompletion(): PasskeyAuthenticationResult =
        authenticationMutex.withLock {
            withContext(Dispatchers.IO) {
                retryAuthenticationCompletionOnIo()
            }
        }

    override suspend fun retryRegistrationCompletion(): PasskeyRegistrationResult =
        registrationMutex.withLock {
            withContext(Dispatchers.IO) {
                retryRegistrationCompletionOnIo()
            }
        }

    override suspend fun abandonAuthentication() {
        authenticationMutex.withLock {
            withContext(Dispatchers.IO) {
                abandonAuthenticationOnIo()
            }
        }
    }

    override suspend fun abandonRegistration() {
        // Only memory is touched here, so there is no switch to the IO dispatcher.
        registrationMutex.withLock {
            // Wipe the pending request before dropping the reference
            pendingRegistrationBody?.fill(0)
            pendingRegistrationBody = null
        }
    }

    private suspend fun prepareAuthenticationOnIo(e164Hint: String?): PasskeyPreparationResult<PasskeyAuthenticationCeremony> =
        PrepareAuthenticationAction(this, e164Hint)()

    private suspend fun completeAuthenticationOnIo(
        ceremony: PasskeyAuthenticationCeremony,
        platformResponseJson: String
    ): PasskeyAuthenticationResult = CompleteAuthenticationAction(ceremony, this, platformResponseJson)()

    private suspend fun prepareRegistrationOnIo(): PasskeyPreparationResult<PasskeyRegistrationCeremony> =
        prepareRegistrationStep()

    private suspend fun completeRegistrationOnIo(
        displayName: String,
        ceremony: PasskeyRegistrationCeremony,
        platformResponseJson: String
    ): PasskeyRegistrationResult = CompleteRegistrationAction(displayName, ceremony, this, platformResponseJson)()

    /**
     * Sends the journaled passkey completion again. Only a passkey record still waiting for its
     * answer can be retried; anything else reports ProtocolFailure and leaves the journal alone.
     */
    private suspend fun retryAuthenticationCompletionOnIo(): PasskeyAuthenticationResult {
        // Any read result other than Ready counts as ProtocolFailure, and nothing is sent.
        val record = (bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready)?.record
            ?: return PasskeyAuthenticationResult.ProtocolFailure
        if (
            record.authenticationMethod != AuthV2BootstrapAuthenticationMethod.PASSKEY ||
            record.responseBody != null
        ) {
            return PasskeyAuthenticationResult.ProtocolFailure
        }
        return completeStoredAuthentication(record)
    }

    /**
     * This resends whatever body is still pending; if an earlier failure already cleared it, the
     * result is ProtocolFailure without a network call.
     */
    private suspend fun retryRegistrationCompletionOnIo(): PasskeyRegistrationResult = completePendingRegistration()

    /** Drops a journaled passkey request that never got its answer; verified records stay. */
    private fun abandonAuthenticationOnIo() {
        val record = (bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready)?.record ?: return
        if (record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.PASSKEY && record.responseBody == null) {
            // A failed clear is ignored, leaving the record in place for a later abandon or retry.
            runCatching { bootstrapStore.clear() }
        }
    }

    /**
     * Sends record.requestBody and, on success, journals the response with phase
     * REMOTE_IDENTITY_VERIFIED, which later makes retry and abandon leave the record alone because
     * responseBody is set.
     */
    internal suspend fun completeStoredAuthentication(
        record: AuthV2BootstrapRecord
    ): PasskeyAuthenticationResult {
        val completion = try {
            networkController.completePasskeyAuthentication(record.requestBody)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            // The request may or may not have reached the server, so the journal stays unchanged
            // for retryAuthenticationCompletion.
            return PasskeyAuthenticationResult.DeliveryUnknown
        } catch (error: Throwable) {
            Log.w(TAG, "Passkey authentication completion failed locally", error)
            return PasskeyAuthenticationResult.ProtocolFailure
        }

        Log.i(
            TAG,
            "Passkey authentication completion returned httpStatus=${completion.httpStatus} code=${completion.logResultCode()}"
        )

        if (!completion.isSuccessful()) {
            val result = mapAuthenticationError(completion.httpStatus, completion.error.orElse(null))
            // DependencyUnavailable keeps the journal so the same request can be retried, and
            // every other error clears it; for example, 423 with AUTHENTICATION_FAILED yields
            // Blocked and a cleared journal.
            if (result != PasskeyAuthenticationResult.DependencyUnavailable) {
                runCatching { bootstrapStore.clear() }
            }
            return result
        }
        // Unlike the error branch, these malformed-success failures leave the journal in place.
        val response = completion.result.orElse(null) ?: return PasskeyAuthenticationResult.ProtocolFailure
        if (!response.hasIdentity()) return PasskeyAuthenticationResult.ProtocolFailure
        val identity = response.identity.toVerifiedAuthIdentity()
            ?: return PasskeyAuthenticationResult.ProtocolFailure
        // The journaled copy lacks recentAuth; the returned identity was already taken from the
        // unmodified response.
        val sanitizedResponse = response.toBuilder().clearRecentAuth().build().toByteArray()
        try {
            bootstrapStore.write(
                record.copy(
                    responseBody = sanitizedResponse,
                    phase = AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED
                )
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Passkey authentication response could not be journaled", error)
            // The server verified the identity, but the caller gets no identity when the journal
            // write fails.
            return PasskeyAuthenticationResult.BootstrapStorageFailure
        }
        return PasskeyAuthenticationResult.Success(identity)
    }

    internal suspend fun completePendingRegistration(): PasskeyRegistrationResult {
        // With no pending body, nothing is sent.
        val body = pendingRegistrationBody ?: return PasskeyRegistrationResult.ProtocolFailure
        val completion = try {
            networkController.completePasskeyRegistration(body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            return PasskeyRegistrationResult.DeliveryUnknown
        } catch (error: Throwable) {
            Log.w(TAG, "Passkey registration completion failed locally", error)
            return PasskeyRegistrationResult.ProtocolFailure
        }

        Log.i(
            TAG,
            "Passkey registration completion returned httpStatus=${completion.httpStatus} code=${completion.logResultCode()}"
        )

        if (!completion.isSuccessful()) {
            val result = mapRegistrationError(completion.error.orElse(null))
            // Same rule as authentication: only DependencyUnavailable keeps the body for
            // retryRegistrationCompletion, and any other error zeroes and drops it.
            if (result != PasskeyRegistrationResult.DependencyUnavailable) {
                body.fill(0)
                pendingRegistrationBody = null
            }
            return result
        }
        val response = completion.result.orElse(null)
            ?: return PasskeyRegistrationResult.ProtocolFailure
        // A success without a passkey keeps the body pending, so a retry resends the same request.
        if (!response.hasPasskey()) return PasskeyRegistrationResult.ProtocolFailure
        body.fill(0)
        pendingRegistrationBody = null
        return PasskeyRegistrationResult.Success
    }

    /**
     * A null error or an unlisted code maps to ProtocolFailure.
     */
    internal fun mapPreparationError(error: AuthV2Protos.AuthError?): PasskeyPreparationResult<Nothing> =
        when (error?.code) {
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE ->
                PasskeyPreparationResult.DependencyUnavailable
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_REQUIRED ->
                PasskeyPreparationResult.AuthenticationRequired
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTH_V2_DISABLED ->
                PasskeyPreparationResult.Disabled
            else -> PasskeyPreparationResult.ProtocolFailure
        }

    /**
     * Branch order matters because the status is checked only in the first case:
     * AUTHENTICATION_FAILED with status 423 gives Blocked, and with any other status it gives
     * AuthenticationFailed. A null error always ends in ProtocolFailure.
     */
    private fun mapAuthenticationError(httpStatus: Int, error: AuthV2Protos.AuthError?): PasskeyAuthenticationResult =
        when {
            httpStatus == HTTP_ACCOUNT_BLOCKED &&
                error?.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED ->
                PasskeyAuthenticationResult.Blocked(error.toAccountRestriction())
            error?.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_INVALID_OR_EXPIRED ->
                PasskeyAuthenticationResult.CeremonyExpired
            error?.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED ->
                PasskeyAuthenticationResult.AuthenticationFailed
            error?.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED ->
                PasskeyAuthenticationResult.RateLimited
            error?.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE ->
                PasskeyAuthenticationResult.DependencyUnavailable
            else -> PasskeyAuthenticationResult.ProtocolFailure
        }

    /**
     * Unlike authentication, no HTTP status is consulted here and there is no Blocked outcome.
     */
    private fun mapRegistrationError(error: AuthV2Protos.AuthError?): PasskeyRegistrationResult =
        when (error?.code) {
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE ->
                PasskeyRegistrationResult.DependencyUnavailable
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_REQUIRED ->
                PasskeyRegistrationResult.AuthenticationRequired
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_LIMIT_REACHED ->
                PasskeyRegistrationResult.LimitReached
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_INVALID_OR_EXPIRED ->
                PasskeyRegistrationResult.CeremonyExpired
            AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED ->
                PasskeyRegistrationResult.RateLimited
            else -> PasskeyRegistrationResult.ProtocolFailure
        }

    internal companion object {
        internal val TAG = Log.tag(ChatPasskeyGateway::class.java)

        const val CHAT_PASSWORD_BYTES = 18
        const val MAX_DISPLAY_NAME_LENGTH = 64
        /**
         * The only HTTP status mapAuthenticationError inspects, and it needs AUTHENTICATION_FAILED
         * as well to give Blocked.
         */
        const val HTTP_ACCOUNT_BLOCKED = 423
    }
}
