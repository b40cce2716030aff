/*
 * Carries a verify-OTP request with raw profile key bytes; generated equals compares profileKey by
 * array reference.
 */
package org.elvefen.authv2.data

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

data class PreparedOtpVerification(
    val request: AuthV2Protos.VerifyOtpRequest,
    val profileKey: ByteArray,
    val fcmToken: String?,
)
