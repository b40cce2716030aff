/*
 * Suspending entry points that either finalize a given submission or resume finalization without
 * taking a new submission.
 */
package org.elvefen.authv2.data

internal interface AuthV2ProfileFinalizer {
    suspend fun resumeProfileFinalization(): AuthV2ProfileFinalizationResult

    suspend fun finalizeProfile(
        submission: AuthV2ProfileSubmission,
    ): AuthV2ProfileFinalizationResult
}
