/*
 * Requests a one-time passcode for a phone number and turns every outcome into an
 * OtpRequestResult. requestOtp first checks the number's format and network availability locally.
 * It then builds a protobuf request, attaches an integrity token bound to a hash of the number,
 * and sends it through the network controller. Rejections are mapped by HTTP status and error code
 * in mapRejection, while IOExceptions are handed to classifyOtpRequestNetworkFailure. Logs carry
 * the request id, codes and exception class names, but never the phone number or exception
 * messages.
 */
package org.elvefen.authv2.data

import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.integrity.IntegrityTokenProvider
import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthError
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthErrorCode
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.OtpProvider
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RequestOtpRequest

internal class ChatOtpAuthGateway(
  private val integrityTokenProvider: IntegrityTokenProvider,
  private val networkController: AuthV2NetworkController,
  private val networkAvailability: AuthV2NetworkAvailability
) : OtpAuthGateway {
  override suspend fun requestOtp(e164: String, provider: OtpProviderKind): OtpRequestResult {
    // A malformed number never reaches the network and is reported as a protocol failure rather
    // than a rejection.
    if (!isCanonicalE164(e164)) return OtpRequestResult.ProtocolFailure
    if (!networkAvailability.isAvailable()) {
      Log.w(TAG, "OTP request not started because no network is available")
      return OtpRequestResult.NetworkUnavailable
    }

    val request = RequestOtpRequest.newBuilder()
      .setPhoneE164(e164)
      .setProvider(provider.toWire())
      .setClient(ANDROID_CLIENT)
      .build()
    // The random id only correlates this attempt's log lines; it is passed to the controller
    // alongside the request bytes.
    val requestId = UUID.randomUUID()
    // The token is requested for a hash of the number rather than the number itself, and an empty
    // token is sent as null.
    val token = integrityTokenProvider.getToken(integrityRequestHash(e164))?.takeIf { it.isNotEmpty() }

    return try {
      val response = networkController.requestOtp(e164, request.toByteArray(), requestId, token)
      if (response.isSuccessful) {
        Log.i(TAG, "OTP request accepted requestId=$requestId provider=${provider.name}")
        return OtpRequestResult.Accepted
      }

      // An unsuccessful response that carries no error body cannot be interpreted, so it counts as
      // a protocol failure.
      val error = response.error.orElse(null) ?: return OtpRequestResult.ProtocolFailure
      // The server's millisecond hint is rounded up to whole seconds, so 1500 ms becomes 2; a
      // missing hint yields null.
      val retryAfterSeconds = if (error.hasRetryAfterMs()) error.retryAfterMs.toCeilingSeconds() else null
      Log.w(
        TAG,
        "OTP request rejected requestId=$requestId httpStatus=${response.httpStatus} " +
          "code=${error.code.name} retryAfterPresent=${error.hasRetryAfterMs()}"
      )
      mapRejection(response.httpStatus, error, retryAfterSeconds)
    } catch (_: IllegalArgumentException) {
      Log.w(TAG, "OTP request rejected by local transport validation")
      OtpRequestResult.ProtocolFailure
    } catch (throwable: IOException) {
      // Whether delivery may still have happened is decided by the classifier; the log reports
      // only the root cause's class name.
      val result = classifyOtpRequestNetworkFailure(throwable)
      Log.w(
        TAG,
        "OTP request network failure type=${throwable.rootCauseName()} " +
          "deliveryAmbiguous=${result == OtpRequestResult.DeliveryUnknown}"
      )
      result
    }
  }

  private fun mapRejection(
    httpStatus: Int,
    error: AuthError,
    retryAfterSeconds: Long?
  ): OtpRequestResult {
    // Branch order matters: status 423 is checked before any code, so 423 with
    // AUTHENTICATION_FAILED means blocked, and 423 with any other code is a protocol failure.
    // Codes not listed here fall through to Rejected.
    return when {
      httpStatus == HTTP_ACCOUNT_BLOCKED && error.code == AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED ->
        OtpRequestResult.Blocked(error.toAccountRestriction())
      httpStatus == HTTP_ACCOUNT_BLOCKED -> OtpRequestResult.ProtocolFailure
      error.code == AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED ->
        OtpRequestResult.RateLimited(retryAfterSeconds)
      error.code == AuthErrorCode.AUTH_ERROR_CODE_OTP_PREMIUM_REQUIRED -> OtpRequestResult.PremiumRequired
      error.code == AuthErrorCode.AUTH_ERROR_CODE_OTP_PROVIDER_UNAVAILABLE -> OtpRequestResult.ProviderUnavailable
      error.code == AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE -> OtpRequestResult.DependencyUnavailable
      error.code == AuthErrorCode.AUTH_ERROR_CODE_AUTH_V2_DISABLED ||
        error.code == AuthErrorCode.AUTH_ERROR_CODE_OTP_DISABLED -> OtpRequestResult.Disabled
      error.code == AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST ||
        error.code == AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED -> OtpRequestResult.Rejected
      error.code == AuthErrorCode.AUTH_ERROR_CODE_UNSPECIFIED ||
        error.code == AuthErrorCode.UNRECOGNIZED -> OtpRequestResult.ProtocolFailure
      else -> OtpRequestResult.Rejected
    }
  }

  private fun OtpProviderKind.toWire(): OtpProvider {
    return when (this) {
      OtpProviderKind.TELEGRAM -> OtpProvider.OTP_PROVIDER_TELEGRAM
      OtpProviderKind.SMS -> OtpProvider.OTP_PROVIDER_SMS
      OtpProviderKind.VIBER -> OtpProvider.OTP_PROVIDER_VIBER
      OtpProviderKind.WHATSAPP -> OtpProvider.OTP_PROVIDER_WHATSAPP
    }
  }

  private fun integrityRequestHash(e164: String): String {
    // SHA-256 over the UTF-8 bytes gives 32 bytes, which URL-safe Base64 without padding or
    // wrapping turns into 43 characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(e164.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  private fun isCanonicalE164(value: String): Boolean {
    // For example, "+14155550123" passes: 12 characters, a leading plus, a first digit of 1, and
    // digits after that. "+04155550123" fails on the zero, and the length range counts the plus.
    return value.length in MIN_E164_LENGTH..MAX_E164_LENGTH &&
      value.firstOrNull() == '+' &&
      value.getOrNull(1) in ('1'..'9') &&
      value.drop(1).all(Char::isDigit)
  }

  private fun Long.toCeilingSeconds(): Long {
    // Ceiling division: 2000 gives 2, while 2001 gives 2 + 1 = 3.
    return (this / MILLIS_PER_SECOND) + if (this % MILLIS_PER_SECOND == 0L) 0 else 1
  }

  private companion object {
    private val TAG = Log.tag(ChatOtpAuthGateway::class.java)
    const val ANDROID_CLIENT = "android"
    const val HTTP_ACCOUNT_BLOCKED = 423
    const val MIN_E164_LENGTH = 8
    const val MAX_E164_LENGTH = 32
    const val MILLIS_PER_SECOND = 1000L
  }
}

/** The class name of the innermost cause, for logs that must not carry messages. */
private fun Throwable.rootCauseName(): String {
  var root: Throwable = this
  while (true) {
    // The walk stops when a cause is null or is the same object as the current one, so a
    // self-referencing cause ends the loop.
    root = root.cause?.takeIf { it !== root } ?: break
  }
  return root.javaClass.simpleName
}
