/*
 * Holds the saved state of one bootstrap attempt: request ID and body, profile key, optional push
 * token and response, and optional prekey, staged profile and cloud restore checkpoints. The
 * default phase comes from responseBody, null giving OTP_REQUEST_PREPARED and non-null giving
 * REMOTE_IDENTITY_VERIFIED.
 */
package org.elvefen.authv2.data

import java.util.UUID

data class AuthV2BootstrapRecord(
    val requestId: UUID,
    val requestBody: ByteArray,
    val profileKey: ByteArray,
    val fcmToken: String?,
    val responseBody: ByteArray? = null,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val phase: AuthV2BootstrapPhase =
        if (responseBody == null) AuthV2BootstrapPhase.OTP_REQUEST_PREPARED else AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED,
    val aciPreKeys: AuthV2PreKeyBatch? = null,
    val pniPreKeys: AuthV2PreKeyBatch? = null,
    val stagedProfile: AuthV2StagedProfile? = null,
    val cloudRestore: AuthV2CloudRestoreCheckpoint? = null,
    val authenticationMethod: AuthV2BootstrapAuthenticationMethod = AuthV2BootstrapAuthenticationMethod.OTP,
)
