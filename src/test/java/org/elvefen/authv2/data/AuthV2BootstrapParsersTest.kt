/*
 * Checks what a bootstrap record saved for an OTP sign-in yields before the account is finished.
 * otpRecord serialises a VerifyOtpRequest and a VerifyOtpResponse into an AuthV2BootstrapRecord.
 * Each test then breaks one part of the record through copy: no response, an identity for another
 * number, a five-character code, undecodable response bytes, or a later phase.
 * verifiedSessionOrNull must answer null for each broken record, and hasValidPhasePayload fails
 * once the phase asks for data the record doesn't carry.
 */
package org.elvefen.authv2.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos
import java.util.UUID

/** The journal's checks before a sign-in may finish the account (jobs A4, A10). */
class AuthV2BootstrapParsersTest {

  /**
   * Builds a record whose request and response agree unless the two numbers differ. Both are
   * stored as protobuf bytes, so every check has to parse them back. The ACI and PNI are random,
   * so no test may rely on their values.
   */
  private fun otpRecord(requestNumber: String, identityNumber: String, otp: String = "123456"): AuthV2BootstrapRecord {
    val request = AuthV2Protos.VerifyOtpRequest.newBuilder()
      .setPhoneE164(requestNumber)
      .setOtp(otp)
      .setNewChatPassword("secret-password")
      .setAccountAttributes(AuthV2Protos.AccountAttributes.newBuilder().setRegistrationId(7).setPniRegistrationId(9))
      .build()
    val response = AuthV2Protos.VerifyOtpResponse.newBuilder()
      .setIdentity(
        AuthV2Protos.AccountIdentityResponse.newBuilder()
          .setUuid(UUID.randomUUID().toString())
          .setPni(UUID.randomUUID().toString())
          .setNumber(identityNumber)
          .setUsername("anna")
          .setToken("token")
      )
      .build()
    return AuthV2BootstrapRecord(
      requestId = UUID.randomUUID(),
      requestBody = request.toByteArray(),
      profileKey = ByteArray(32),
      fcmToken = null,
      responseBody = response.toByteArray(),
    )
  }

  @Test
  fun unansweredRecordGivesNoSession() {
    // A null response body means no answer was stored, and no session may be made from the request
    // alone.
    val record = otpRecord("+99361234567", "+99361234567").copy(responseBody = null)
    assertNull(record.verifiedSessionOrNull())
  }

  @Test
  fun identityForAnotherNumberIsRefused() {
    // The request names one number and the identity returned names another, so no session is made.
    assertNull(otpRecord("+99361234567", "+99365555555").verifiedSessionOrNull())
  }

  @Test
  fun malformedCodeOrGarbageResponseIsRefused() {
    // A five-character code gives no session, and neither does a three-byte response body that
    // doesn't parse as a VerifyOtpResponse.
    assertNull(otpRecord("+99361234567", "+99361234567", otp = "12345").verifiedSessionOrNull())
    assertNull(otpRecord("+99361234567", "+99361234567").copy(responseBody = byteArrayOf(1, 2, 3)).verifiedSessionOrNull())
  }

  @Test
  fun keyMaterialPhaseNeedsBothPreKeyBatches() {
    val record = otpRecord("+99361234567", "+99361234567")
    // The record's default phase is satisfied by the request and response it holds. Moved to
    // KEY_MATERIAL_PREPARED with no pre-key data, the same record fails the check.
    assertTrue(record.hasValidPhasePayload())
    assertFalse(record.copy(phase = AuthV2BootstrapPhase.KEY_MATERIAL_PREPARED).hasValidPhasePayload())
  }
}
