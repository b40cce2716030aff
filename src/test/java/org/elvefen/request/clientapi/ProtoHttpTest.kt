/*
 * Tests decodeProto, which maps a Retrofit response of raw bytes to ClientApiResult and parses
 * success bodies with a caller-supplied function. When an error body decodes as an ApiError
 * protobuf, it supplies the code, the request id and the rate-limit scope and limit. The
 * Retry-After header supplies retryAfterSeconds. When the body does not decode, the HTTP status
 * picks the code.
 */
package org.elvefen.request.clientapi

import clientapi.common.v1.ApiError
import clientapi.common.v1.ErrorCode
import clientapi.common.v1.RateLimitInfo
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** decodeProto: the error envelope wins over the HTTP status; without one the status decides. */
@RunWith(RobolectricTestRunner::class)
class ProtoHttpTest {
  private val proto = "application/x-protobuf".toMediaType()

  @Test
  fun successBodyIsParsed() {
    val response = Response.success(byteArrayOf(7).toResponseBody(proto))
    // The parser gets the body's bytes; the single byte 7 becomes Success(7).
    assertEquals(ClientApiResult.Success(7), decodeProto(response) { it.single().toInt() })
  }

  @Test
  fun envelopeCodeAndRateLimitWin() {
    val envelope = ApiError(code = ErrorCode.ERROR_CODE_RATE_LIMITED, detail = "slow down", request_id = "r1", rate_limit = RateLimitInfo(scope = "posts", limit = 5))
    // The raw response is built by hand so that it can carry a Retry-After header. Retrofit's
    // Response.error rejects a raw response that is successful, so its code is 400.
    val raw = okhttp3.Response.Builder()
      .request(okhttp3.Request.Builder().url("http://127.0.0.1/api/v2/feed").build())
      .protocol(okhttp3.Protocol.HTTP_1_1).code(400).message("Bad Request")
      .headers(Headers.headersOf("Retry-After", "30")).build()
    val response = Response.error<okhttp3.ResponseBody>(envelope.encode().toResponseBody(proto), raw)
    val error = decodeProto(response) { it } as ClientApiResult.Error
    assertEquals(ErrorCode.ERROR_CODE_RATE_LIMITED, error.code)
    assertEquals("r1", error.requestId)
    // resetAtEpochSeconds is null because the envelope sets none; the 30 comes from the header.
    assertEquals(ClientApiRateLimit(scope = "posts", limit = 5, resetAtEpochSeconds = null, retryAfterSeconds = 30), error.rateLimit)
  }

  @Test
  fun statusDecidesWithoutEnvelope() {
    // "not proto" does not decode as an ApiError, so the 404 status gives ERROR_CODE_NOT_FOUND.
    val response = Response.error<okhttp3.ResponseBody>(404, "not proto".toResponseBody(proto))
    assertEquals(ErrorCode.ERROR_CODE_NOT_FOUND, (decodeProto(response) { it } as ClientApiResult.Error).code)
  }
}
