/*
 * Verifies a phone OTP through an exact-retry journal: the request bytes and a random request ID
 * are stored before any network call, and later attempts replay those same bytes and ID. verifyOtp
 * reads the journal, builds and stores a record if it is empty, and refuses a stored record made
 * for a different number or code. A stored response is returned without contacting the network.
 * Rejections are mapped to results, with timed retries only for a 503 dependency failure, and
 * successful responses are stored without their recent-auth part. A mutex runs verifyOtp and
 * abandonPendingVerification one at a time within one gateway instance.
 */
package org.elvefen.authv2.data

import android.app.Application
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

class ChatOtpVerificationGateway(
  application: Application,
  private val networkController: AuthV2NetworkController,
  private val bootstrapStore: AuthV2BootstrapStore = EncryptedAuthV2BootstrapStore(application),
  private val requestFactory: AuthV2VerifyRequestFactory = AuthV2VerifyRequestFactory(application)
) : OtpVerificationGateway {

  /**
   * Both public methods hold this for their whole body, including network calls and retry delays,
   * so a second call waits until the first has finished.
   */
  private val journalMutex = Mutex()

  override suspend fun verifyOtp(e164: String, otp: String): OtpVerificationResult = journalMutex.withLock {
    withContext(Dispatchers.IO) {
      val localRecord = when (val readResult = bootstrapStore.read()) {
        AuthV2BootstrapReadResult.Empty -> {
          // prepareAndStore returns null if building or writing the record throws, so no request
          // is sent unless it has been stored first.
          prepareAndStore(e164, otp) ?: return@withContext OtpVerificationResult.BootstrapStorageFailure
        }

        is AuthV2BootstrapReadResult.Unreadable -> {
          Log.w(TAG, "Auth V2 bootstrap journal cannot be decrypted", readResult.cause)
          return@withContext OtpVerificationResult.BootstrapStorageFailure
        }

        is AuthV2BootstrapReadResult.Ready -> {
          // Stored bytes that fail to parse end in BootstrapStorageFailure at the elvis below; the
          // record is not rebuilt.
          parseRequest(readResult.record.requestBody)?.let { storedRequest ->
            if (storedRequest.phoneE164 != e164 || storedRequest.otp != otp) {
              // The age is clamped at zero so a clock set backwards never logs a negative value;
              // 125,400 ms logs as 125 seconds.
              val ageSeconds = (System.currentTimeMillis() - readResult.record.createdAtEpochMillis)
                .coerceAtLeast(0) / MILLIS_PER_SECOND
              Log.w(TAG, "OTP verify blocked by a conflicting exact-retry journal requestId=${readResult.record.requestId} ageSeconds=$ageSeconds")
              return@withContext OtpVerificationResult.ConflictingPendingVerification
            }
            // A stored request that names a recent-auth purpose is not replayed by this plain
            // verify path and is reported as a conflict too.
            if (storedRequest.requestedRecentAuthPurpose != AuthV2Protos.RecentAuthPurpose.RECENT_AUTH_PURPOSE_UNSPECIFIED) {
              return@withContext OtpVerificationResult.ConflictingPendingVerification
            }
            readResult.record
          } ?: return@withContext OtpVerificationResult.BootstrapStorageFailure
        }
      }

      // A stored response means an earlier attempt already succeeded, so it is mapped again
      // locally and the network is skipped.
      localRecord.responseBody?.let { return@withContext mapSuccessfulResponse(it, e164) }

      var attemptIndex = 0
      // An IOException leaves delivery unknown, so the journal is kept and a later call resends
      // the same request ID.
      var response = try {
        networkController.verifyOtp(
          e164 = e164,
          bodyBytes = localRecord.requestBody,
          requestId = localRecord.requestId
        )
      } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates, leaving the journal unchanged.
        throw exception
      } catch (exception: IOException) {
        Log.w(TAG, "OTP verify delivery is unknown type=${exception.javaClass.simpleName}")
        return@withContext OtpVerificationResult.DeliveryUnknown
      } catch (exception: IllegalArgumentException) {
        Log.w(TAG, "OTP verify rejected by local transport validation")
        return@withContext OtpVerificationResult.InvalidClientRequest
      }
      // Only a 503 with DEPENDENCY_UNAVAILABLE goes round the loop again; every other rejection
      // returns from the else branch.
      while (!response.isSuccessful) {
        val error = response.error.orElse(null) ?: return@withContext OtpVerificationResult.ProtocolFailure
        // Rounded up to whole seconds, so retryAfterMs 1,200 becomes 2.
        val retryAfterSeconds = error.takeIf { it.hasRetryAfterMs() }?.retryAfterMs?.toCeilingSeconds()
        Log.w(
          TAG,
          "OTP verify rejected requestId=${localRecord.requestId} httpStatus=${response.httpStatus} code=${error.code.name} retryAfterPresent=${error.hasRetryAfterMs()}"
        )
        // Because attemptIndex is capped by the delay table, there are at most two retries and
        // three requests, waiting 500 ms and then 1,500 ms.
        val shouldRetryDependencyFailure = response.httpStatus == HTTP_SERVICE_UNAVAILABLE &&
          error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE &&
          attemptIndex < DEPENDENCY_RETRY_DELAYS_MILLIS.size
        if (shouldRetryDependencyFailure) {
          val delayMillis = DEPENDENCY_RETRY_DELAYS_MILLIS[attemptIndex]
          attemptIndex += 1
          delay(delayMillis)
          response = try {
            networkController.verifyOtp(
              e164 = e164,
              bodyBytes = localRecord.requestBody,
              requestId = localRecord.requestId
            )
          } catch (exception: CancellationException) {
            throw exception
          } catch (exception: IOException) {
            Log.w(TAG, "OTP verify delivery is unknown type=${exception.javaClass.simpleName}")
            return@withContext OtpVerificationResult.DeliveryUnknown
          } catch (exception: IllegalArgumentException) {
            Log.w(TAG, "OTP verify rejected by local transport validation")
            return@withContext OtpVerificationResult.InvalidClientRequest
          }
        } else {
          val rejection = mapRejection(response.httpStatus, error, retryAfterSeconds)
          // DependencyUnavailable keeps the journal so a later call can replay the same request.
          // Other rejections clear it so a new code can be tried, and any failure of that clear is
          // swallowed.
          if (rejection !is OtpVerificationResult.DependencyUnavailable) {
            runCatching { bootstrapStore.clear() }
          }
          return@withContext rejection
        }
      }

      Log.i(TAG, "OTP verify response requestId=${localRecord.requestId} httpStatus=${response.httpStatus}")
      // A successful status with no result body returns ProtocolFailure and leaves the journal as
      // it was.
      val result = response.result.orElse(null) ?: return@withContext OtpVerificationResult.ProtocolFailure
      // The recent-auth part is stripped before the response is journaled.
      val redactedResponse = result.toBuilder().clearRecentAuth().build().toByteArray()
      // The redacted bytes are mapped here, the same bytes a replay maps, so a later replay gives
      // this same outcome.
      val outcome = mapSuccessfulResponse(redactedResponse, e164)
      // Non-success outcomes are returned without storing the response, so the journal keeps only
      // the request.
      if (outcome is OtpVerificationResult.Success) {
        try {
          bootstrapStore.write(
            localRecord.copy(
              responseBody = redactedResponse,
              phase = AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED
            )
          )
        } catch (throwable: Throwable) {
          // Success is reported only once the response is stored; otherwise the caller gets a
          // storage failure even though the server accepted the code.
          Log.w(TAG, "Verified Auth V2 response could not be journaled", throwable)
          return@withContext OtpVerificationResult.BootstrapStorageFailure
        }
      }
      outcome
    }
  }

  /**
   * Takes the same mutex, so clearing waits for any verify that is running.
   */
  override suspend fun abandonPendingVerification() = journalMutex.withLock {
    withContext(Dispatchers.IO) {
      bootstrapStore.clear()
    }
  }

  /**
   * Returns null when building or writing throws, so the caller sends nothing that has not been
   * journaled.
   */
  private fun prepareAndStore(e164: String, otp: String): AuthV2BootstrapRecord? {
    val prepared = try {
      requestFactory.create(e164, otp)
    } catch (throwable: Throwable) {
      Log.w(TAG, "Unable to prepare Auth V2 verification request", throwable)
      return null
    }
    val record = AuthV2BootstrapRecord(
      requestId = UUID.randomUUID(),
      requestBody = prepared.request.toByteArray(),
      profileKey = prepared.profileKey,
      fcmToken = prepared.fcmToken
    )
    return try {
      bootstrapStore.write(record)
      record
    } catch (throwable: Throwable) {
      Log.w(TAG, "Unable to persist Auth V2 verification request", throwable)
      null
    }
  }

  private fun parseRequest(requestBody: ByteArray): AuthV2Protos.VerifyOtpRequest? = try {
    AuthV2Protos.VerifyOtpRequest.parseFrom(requestBody)
  } catch (exception: IOException) {
    Log.w(TAG, "Stored Auth V2 verification request is malformed", exception)
    null
  }

  /**
   * Used both for stored and for fresh responses. It returns Success only when an identity is
   * present and toVerifiedAuthIdentity gives a non-null value for the expected number.
   */
  private fun mapSuccessfulResponse(responseBody: ByteArray, expectedE164: String): OtpVerificationResult {
    val response = try {
      AuthV2Protos.VerifyOtpResponse.parseFrom(responseBody)
    } catch (_: IOException) {
      return OtpVerificationResult.ProtocolFailure
    }
    if (!response.hasIdentity()) return OtpVerificationResult.ProtocolFailure
    return response.identity.toVerifiedAuthIdentity(expectedE164)?.let { OtpVerificationResult.Success(it) }
      ?: OtpVerificationResult.ProtocolFailure
  }

  /**
   * Branch order matters: a 423 is resolved before any code-only branch, and 403 means InvalidOtp
   * only together with AUTHENTICATION_FAILED.
   */
  private fun mapRejection(
    httpStatus: Int,
    error: AuthV2Protos.AuthError,
    retryAfterSeconds: Long?
  ): OtpVerificationResult = when {
    httpStatus == HTTP_ACCOUNT_BLOCKED &&
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED -> {
      OtpVerificationResult.Blocked(error.toAccountRestriction())
    }

    httpStatus == HTTP_ACCOUNT_BLOCKED -> {
      OtpVerificationResult.ProtocolFailure
    }

    httpStatus == HTTP_FORBIDDEN &&
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED -> {
      OtpVerificationResult.InvalidOtp
    }

    error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED -> {
      OtpVerificationResult.RateLimited(retryAfterSeconds)
    }

    error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTH_V2_DISABLED ||
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_OTP_DISABLED -> {
      OtpVerificationResult.Disabled
    }

    error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE -> {
      OtpVerificationResult.DependencyUnavailable
    }

    // Error-code branches come first, so a 422 carrying RATE_LIMITED still maps to RateLimited.
    httpStatus == HTTP_UNPROCESSABLE_ENTITY ||
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST -> {
      OtpVerificationResult.InvalidClientRequest
    }

    error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_UNSPECIFIED ||
      error.code == AuthV2Protos.AuthErrorCode.UNRECOGNIZED -> {
      OtpVerificationResult.ProtocolFailure
    }

    else -> OtpVerificationResult.ProtocolFailure
  }

  /**
   * Rounds milliseconds up to whole seconds: 1,000 gives 1, 1,001 gives 2, and 0 gives 0.
   */
  private fun Long.toCeilingSeconds(): Long = (this / MILLIS_PER_SECOND) + if (this % MILLIS_PER_SECOND == 0L) 0 else 1

  private companion object {
    private val TAG = Log.tag(ChatOtpVerificationGateway::class.java)
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_ACCOUNT_BLOCKED = 423
    private const val HTTP_UNPROCESSABLE_ENTITY = 422
    private const val HTTP_SERVICE_UNAVAILABLE = 503
    private const val MILLIS_PER_SECOND = 1_000L
    /**
     * The waits before the second and third attempts; the array's size caps how many dependency
     * retries are made.
     */
    private val DEPENDENCY_RETRY_DELAYS_MILLIS = longArrayOf(500, 1_500)
  }
}
