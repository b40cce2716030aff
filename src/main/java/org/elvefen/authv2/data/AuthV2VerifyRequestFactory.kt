package org.elvefen.authv2.data

import android.app.Application
import org.thoughtcrime.securesms.util.Util
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

/**
 * Builds the OTP verification request of a sign-in: the number and code, a new chat password and
 * this install's account attributes. The profile key and FCM token that went into the attributes
 * come back with it, so the journal can finish the account with the same values.
 */
class AuthV2VerifyRequestFactory(
  application: Application,
  private val accountAttributesFactory: AuthV2AccountAttributesFactory = AuthV2AccountAttributesFactory(application)
) {
  fun create(e164: String, otp: String): PreparedOtpVerification {
    val accountAttributes = accountAttributesFactory.createForCurrentInstall(e164)
    val request = AuthV2Protos.VerifyOtpRequest.newBuilder()
      .setPhoneE164(e164)
      .setOtp(otp)
      .setNewChatPassword(Util.getSecret(CHAT_PASSWORD_BYTES))
      .setTransfer(false)
      .setAccountAttributes(accountAttributes.attributes)
      .setRequestedRecentAuthPurpose(AuthV2Protos.RecentAuthPurpose.RECENT_AUTH_PURPOSE_UNSPECIFIED)
      .build()
    return PreparedOtpVerification(
      request = request,
      profileKey = accountAttributes.profileKey.serialize(),
      fcmToken = accountAttributes.fcmToken,
    )
  }

  private companion object {
    const val CHAT_PASSWORD_BYTES = 18
  }
}
