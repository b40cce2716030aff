/*
 * Runs account finalization as a journal. A bootstrap store holds one record whose phase shows how
 * far the work got, and an operations object does the work for each step. getResumeState only
 * reads that record and maps it to what the caller should do next. finalizeAfterBackupDecision
 * reads the record, runs each remaining step in phase order and writes the advanced record after
 * each step. Finalization runs one call at a time under a mutex that getResumeState does not take,
 * and all store and network work runs on the IO dispatcher.
 */
package org.elvefen.authv2.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.CancellationException
import org.signal.core.util.logging.Log
import org.whispersystems.signalservice.api.push.ServiceIdType

/**
 * Uses the bootstrap store as the only record of progress, so a fresh instance can pick up where
 * an earlier one stopped.
 */
class JournaledAuthV2AccountFinalizer(
    private val bootstrapStore: AuthV2BootstrapStore,
    private val operations: AuthV2FinalizationOperations
) : AuthV2AccountFinalizer {

    /**
     * Held for the whole of finalizeAfterBackupDecision, so two concurrent calls run one after the
     * other instead of repeating network steps from the same phase.
     */
    private val mutex = Mutex()

    /**
     * Works out the resume state from the stored record alone and never writes. The checks run in
     * a fixed order: unfinished passkey or federated authentication, then a missing session, then
     * a malformed payload, and only then the phase.
     */
    override suspend fun getResumeState(): AuthV2AccountResumeState = withContext(Dispatchers.IO) {
        when (val result = bootstrapStore.read()) {
            AuthV2BootstrapReadResult.Empty -> AuthV2AccountResumeState.None
            is AuthV2BootstrapReadResult.Unreadable -> {
                Log.w(TAG, "Unable to inspect Auth V2 bootstrap journal", result.cause)
                AuthV2AccountResumeState.RecoveryUnavailable
            }
            is AuthV2BootstrapReadResult.Ready -> {
                val record = result.record
                // A passkey or federated record with no response body means authentication itself
                // has not finished, so these checks come before any session or phase check.
                if (record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.PASSKEY && record.responseBody == null) {
                    return@withContext AuthV2AccountResumeState.PasskeyAuthenticationCompletionRequired
                }
                if (record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.FEDERATED && record.responseBody == null) {
                    return@withContext AuthV2AccountResumeState.FederatedAuthenticationCompletionRequired
                }
                val session = record.verifiedSessionOrNull()
                // With no verified session, a record that never got a response body means there is
                // nothing to resume. A record that has a body but no usable session cannot be
                // recovered.
                if (session == null) {
                    return@withContext if (record.responseBody == null) {
                        AuthV2AccountResumeState.None
                    } else {
                        AuthV2AccountResumeState.RecoveryUnavailable
                    }
                }
                if (!record.hasValidPhasePayload()) {
                    return@withContext AuthV2AccountResumeState.RecoveryUnavailable
                }
                when (record.phase) {
                    AuthV2BootstrapPhase.OTP_REQUEST_PREPARED -> AuthV2AccountResumeState.None
                    AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED ->
                        AuthV2AccountResumeState.BackupDecisionRequired(session.pendingProfile)
                    AuthV2BootstrapPhase.BACKUP_DECISION_RECORDED,
                    AuthV2BootstrapPhase.KEY_MATERIAL_PREPARED,
                    AuthV2BootstrapPhase.ACI_PREKEYS_REGISTERED,
                    AuthV2BootstrapPhase.PNI_PREKEYS_REGISTERED,
                    AuthV2BootstrapPhase.FCM_REGISTERED,
                    AuthV2BootstrapPhase.LOCAL_ACCOUNT_COMMITTED,
                    AuthV2BootstrapPhase.POST_REGISTRATION_SCHEDULED ->
                        AuthV2AccountResumeState.AccountFinalizationRequired(session.pendingProfile)
                    // In these two phases the staged profile's name replaces the pending profile's
                    // name. If stagedProfile is null, requireNotNull throws, and nothing in this
                    // method catches it.
                    AuthV2BootstrapPhase.PROFILE_PREPARED,
                    AuthV2BootstrapPhase.PROFILE_COMMITTED -> AuthV2AccountResumeState.ProfileFinalizationRequired(
                        session.pendingProfile.copy(name = requireNotNull(record.stagedProfile).name)
                    )
                    // COMPLETE returns the pending profile as it is, without applying a staged
                    // name.
                    AuthV2BootstrapPhase.COMPLETE ->
                        AuthV2AccountResumeState.ProfileFinalizationRequired(session.pendingProfile)
                }
            }
        }
    }

    // Each step is persisted to the journal so an interrupted finalization resumes where it stopped.
    override suspend fun finalizeAfterBackupDecision(): AuthV2AccountFinalizationResult = mutex.withLock {
        // The lock is taken outside the dispatcher switch, so it stays held through all IO work
        // and every persist call.
        withContext(Dispatchers.IO) {
            try {
                val initial = when (val result = bootstrapStore.read()) {
                    AuthV2BootstrapReadResult.Empty -> return@withContext AuthV2AccountFinalizationResult.MissingVerifiedSession
                    is AuthV2BootstrapReadResult.Unreadable -> {
                        Log.w(TAG, "Auth V2 bootstrap journal cannot be decrypted", result.cause)
                        return@withContext AuthV2AccountFinalizationResult.LocalStateFailure
                    }
                    is AuthV2BootstrapReadResult.Ready -> result.record
                }
                var session = initial.verifiedSessionOrNull()
                    ?: return@withContext AuthV2AccountFinalizationResult.MissingVerifiedSession
                if (!initial.hasValidPhasePayload()) {
                    return@withContext AuthV2AccountFinalizationResult.LocalStateFailure
                }

                var record = initial
                // Recording the backup decision also clears any staged profile. For example, a
                // record at REMOTE_IDENTITY_VERIFIED is saved as BACKUP_DECISION_RECORDED and then
                // enters the next block in the same run.
                if (record.phase == AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED) {
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.BACKUP_DECISION_RECORDED, stagedProfile = null))
                }
                if (record.phase == AuthV2BootstrapPhase.BACKUP_DECISION_RECORDED) {
                    val resolvedProfileKey = operations.resolvePostBackupProfileKey(session)
                    // The key is written only when it differs from the resolved one. The session
                    // is then rebuilt from the new record so later steps use the updated key.
                    if (!Arrays.equals(record.profileKey, resolvedProfileKey.serialize())) {
                        record = persist(record.copy(profileKey = resolvedProfileKey.serialize()))
                        session = record.verifiedSessionOrNull()
                            ?: return@withContext AuthV2AccountFinalizationResult.LocalStateFailure
                    }
                    operations.refreshAccountAttributes(session)
                    // The key material is saved together with the new phase, so a resumed run
                    // registers the same prekeys from the record instead of generating new ones.
                    val keyMaterial = operations.prepareKeyMaterial(session)
                    record = persist(
                        record.copy(
                            phase = AuthV2BootstrapPhase.KEY_MATERIAL_PREPARED,
                            aciPreKeys = keyMaterial.aci,
                            pniPreKeys = keyMaterial.pni
                        )
                    )
                }
                if (record.phase == AuthV2BootstrapPhase.KEY_MATERIAL_PREPARED) {
                    // Registration and local marking both happen before the phase is saved. If the
                    // process stops between them, a resumed run repeats both steps for this
                    // identity type.
                    operations.registerPreKeys(session, ServiceIdType.ACI, requireNotNull(record.aciPreKeys))
                    operations.markPreKeysRegistered(ServiceIdType.ACI, requireNotNull(record.aciPreKeys))
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.ACI_PREKEYS_REGISTERED))
                }
                if (record.phase == AuthV2BootstrapPhase.ACI_PREKEYS_REGISTERED) {
                    operations.registerPreKeys(session, ServiceIdType.PNI, requireNotNull(record.pniPreKeys))
                    operations.markPreKeysRegistered(ServiceIdType.PNI, requireNotNull(record.pniPreKeys))
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.PNI_PREKEYS_REGISTERED))
                }
                if (record.phase == AuthV2BootstrapPhase.PNI_PREKEYS_REGISTERED) {
                    operations.registerFcm(session)
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.FCM_REGISTERED))
                }
                if (record.phase == AuthV2BootstrapPhase.FCM_REGISTERED) {
                    operations.commitLocalAccount(session)
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.LOCAL_ACCOUNT_COMMITTED))
                }
                if (record.phase == AuthV2BootstrapPhase.LOCAL_ACCOUNT_COMMITTED) {
                    operations.schedulePostRegistration()
                    record = persist(record.copy(phase = AuthV2BootstrapPhase.POST_REGISTRATION_SCHEDULED))
                }
                // Any phase from POST_REGISTRATION_SCHEDULED onward counts as success. A record
                // still at OTP_REQUEST_PREPARED matches none of the blocks above, so it ends here
                // as LocalStateFailure.
                if (record.phase in setOf(
                        AuthV2BootstrapPhase.POST_REGISTRATION_SCHEDULED,
                        AuthV2BootstrapPhase.PROFILE_PREPARED,
                        AuthV2BootstrapPhase.PROFILE_COMMITTED,
                        AuthV2BootstrapPhase.COMPLETE
                    )
                ) {
                    AuthV2AccountFinalizationResult.Success(session.pendingProfile)
                } else {
                    AuthV2AccountFinalizationResult.LocalStateFailure
                }
            } catch (cancellation: CancellationException) {
                // Rethrown first so that the Throwable catch below cannot turn a cancelled
                // coroutine into a LocalStateFailure.
                throw cancellation
            } catch (conflict: AuthV2LocalAccountConflictException) {
                Log.w(TAG, "Auth V2 identity conflicts with the local account", conflict)
                AuthV2AccountFinalizationResult.ConflictingLocalAccount
            } catch (error: IOException) {
                Log.w(TAG, "Auth V2 account finalization network step failed", error)
                AuthV2AccountFinalizationResult.RetryableNetworkFailure
            } catch (error: Throwable) {
                Log.w(TAG, "Auth V2 account finalization local step failed", error)
                AuthV2AccountFinalizationResult.LocalStateFailure
            }
        }
    }

    /**
     * Writes the record and then returns that same record, so each step can assign the result. If
     * the write throws, the local record keeps its old phase and the exception reaches the catch
     * blocks in finalizeAfterBackupDecision.
     */
    private fun persist(record: AuthV2BootstrapRecord): AuthV2BootstrapRecord {
        bootstrapStore.write(record)
        return record
    }

    private companion object {
        val TAG: String = Log.tag(JournaledAuthV2AccountFinalizer::class.java)
    }
}
