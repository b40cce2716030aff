/*
 * Carries a registered account through profile finalization as a journaled sequence of steps: it
 * reads a bootstrap record, moves its phase through profile staging, the social profile update and
 * registration completion, and writes the record back after each step. The journal is cleared only
 * once the record reaches COMPLETE. A fresh submission and a resume share one path, and only the
 * staging step needs the submission. Every failure except cancellation becomes a typed result
 * instead of an exception.
 */
package org.elvefen.authv2.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.core.util.logging.Log

class JournaledAuthV2ProfileFinalizer(
    private val bootstrapStore: AuthV2BootstrapStore,
    private val operations: AuthV2ProfileFinalizationOperations
) : AuthV2ProfileFinalizer {
    /**
     * Held for the whole read, step and write sequence, so a concurrent finalize and resume cannot
     * both read the same phase and repeat a remote step.
     */
    private val mutex = Mutex()

    override suspend fun finalizeProfile(submission: AuthV2ProfileSubmission): AuthV2ProfileFinalizationResult =
        finalizeInternal(submission)

    /**
     * Passes no submission, so it can only advance a record already past
     * POST_REGISTRATION_SCHEDULED; a record still in that phase yields MissingAccountSession.
     */
    override suspend fun resumeProfileFinalization(): AuthV2ProfileFinalizationResult =
        finalizeInternal(submission = null)

    private suspend fun finalizeInternal(submission: AuthV2ProfileSubmission?): AuthV2ProfileFinalizationResult = mutex.withLock {
        // Store reads and writes and the remote operations all run on the IO dispatcher while the
        // mutex is held.
        withContext(Dispatchers.IO) {
            try {
                when (val read = bootstrapStore.read()) {
                    AuthV2BootstrapReadResult.Empty -> AuthV2ProfileFinalizationResult.MissingAccountSession

                    is AuthV2BootstrapReadResult.Unreadable -> {
                        Log.w(TAG, "Auth V2 profile journal cannot be decrypted", read.cause)
                        AuthV2ProfileFinalizationResult.LocalStateFailure
                    }

                    is AuthV2BootstrapReadResult.Ready -> {
                        var record = read.record
                        // When verifiedSessionOrNull returns null, the run ends as
                        // MissingAccountSession and the journal is left in place.
                        val session = record.verifiedSessionOrNull() ?: return@withContext AuthV2ProfileFinalizationResult.MissingAccountSession
                        // Each step persists its new phase, so an interrupted run resumes from the last completed step.
                        if (record.phase == AuthV2BootstrapPhase.POST_REGISTRATION_SCHEDULED) {
                            val validSubmission =
                                submission ?: return@withContext AuthV2ProfileFinalizationResult.MissingAccountSession
                            val stagedProfile = operations.stageLocalProfile(session, validSubmission)
                            // The staged profile is saved in the record, so the later steps use
                            // the same data on a resumed run without the original submission.
                            record = persist(
                                record.copy(
                                    phase = AuthV2BootstrapPhase.PROFILE_PREPARED,
                                    stagedProfile = stagedProfile
                                )
                            )
                        }
                        if (record.phase == AuthV2BootstrapPhase.PROFILE_PREPARED) {
                            // If stagedProfile is missing, requireNotNull throws
                            // IllegalArgumentException, which the Throwable handler reports as
                            // LocalStateFailure.
                            operations.updateSocialProfile(session, requireNotNull(record.stagedProfile))
                            record = persist(record.copy(phase = AuthV2BootstrapPhase.PROFILE_COMMITTED))
                        }
                        if (record.phase == AuthV2BootstrapPhase.PROFILE_COMMITTED) {
                            operations.completeRegistration(session, requireNotNull(record.stagedProfile))
                            record = persist(record.copy(phase = AuthV2BootstrapPhase.COMPLETE))
                        }
                        // Any phase that the three steps did not carry to COMPLETE ends here
                        // without clearing the journal.
                        if (record.phase != AuthV2BootstrapPhase.COMPLETE) {
                            return@withContext AuthV2ProfileFinalizationResult.MissingAccountSession
                        }
                        // COMPLETE is persisted before this call, so if clearing fails the next
                        // run finds COMPLETE, skips every step and tries to clear again.
                        bootstrapStore.clear()
                        AuthV2ProfileFinalizationResult.Success
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that the Throwable handler below does not turn coroutine
                // cancellation into a failure result.
                throw exception
            } catch (exception: AuthV2ProfileInputException) {
                Log.w(TAG, "Auth V2 profile input could not be stored", exception)
                AuthV2ProfileFinalizationResult.LocalStateFailure
            } catch (exception: IOException) {
                // The phases persisted before the failing step stay stored, so a retry resumes at
                // that step instead of starting over.
                Log.w(TAG, "Auth V2 profile network step failed", exception)
                AuthV2ProfileFinalizationResult.RetryableNetworkFailure
            } catch (throwable: Throwable) {
                Log.w(TAG, "Auth V2 profile local commit failed", throwable)
                AuthV2ProfileFinalizationResult.LocalStateFailure
            }
        }
    }

    /**
     * Writes before returning, so the in-memory record never gets ahead of the stored phase.
     */
    private fun persist(record: AuthV2BootstrapRecord): AuthV2BootstrapRecord {
        bootstrapStore.write(record)
        return record
    }

    private companion object {
        private val TAG = Log.tag(JournaledAuthV2ProfileFinalizer::class.java)
    }
}
