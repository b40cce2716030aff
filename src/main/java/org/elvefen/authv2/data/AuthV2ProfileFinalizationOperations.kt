/*
 * Declares the steps for finishing a profile for a verified session: staging a submission into an
 * AuthV2StagedProfile, updating the social profile, and completing registration. Only
 * updateSocialProfile declares IOException.
 */
package org.elvefen.authv2.data

import java.io.IOException

interface AuthV2ProfileFinalizationOperations {
    @Throws(IOException::class)
    fun updateSocialProfile(
        session: AuthV2VerifiedBootstrapSession,
        profile: AuthV2StagedProfile,
    )

    fun completeRegistration(
        session: AuthV2VerifiedBootstrapSession,
        profile: AuthV2StagedProfile,
    )

    fun stageLocalProfile(
        session: AuthV2VerifiedBootstrapSession,
        submission: AuthV2ProfileSubmission,
    ): AuthV2StagedProfile
}
