/*
 * Runs safeApiCall inside runBlocking with lambdas that return Retrofit responses or throw. The
 * error-body code picks the exception: 4 gives IncorrectOtpCodeException, 13 gives
 * InsufficientBalanceException, and any other code gives a ServerException carrying the body's
 * message. An IOException gives NetworkException.
 */
package org.elvefen.requestv2

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** The payment screens tell a wrong code and a low balance from other failures by these exceptions. */
class SafeApiCallTest {
  /**
   * The HTTP status is always 400 and only the body's code changes, so the mapping must come from
   * the body; error(99), for example, carries the message "m99".
   */
  private fun error(code: Int) = Response.error<String>(400, """{"code":$code,"message":"m$code"}""".toResponseBody("application/json".toMediaType()))

  @Test
  fun errorBodiesBecomeTheMatchingException() = runBlocking {
    assertEquals(ApiResult2.Success("ok"), safeApiCall { Response.success("ok") })
    assertTrue((safeApiCall { error(4) } as ApiResult2.Error).exception is IncorrectOtpCodeException)
    assertTrue((safeApiCall { error(13) } as ApiResult2.Error).exception is InsufficientBalanceException)
    assertEquals("m99", (safeApiCall { error(99) } as ApiResult2.Error).exception.let { it as ServerException }.message)
    assertTrue((safeApiCall<String> { throw IOException("offline") } as ApiResult2.Error).exception is NetworkException)
  }
}
