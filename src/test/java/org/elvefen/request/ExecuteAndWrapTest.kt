/*
 * Tests executeAndWrap, which runs a Retrofit Call and wraps the outcome in ApiResult. FakeCall's
 * execute returns or throws whatever its lambda does, so each case controls the response
 * completely. The cases cover a success, an error-body code that overrides the HTTP status, an
 * unreadable body that falls back to the status, and an IOException that becomes a
 * NetworkException.
 */
package org.elvefen.request

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.elvefen.base.exceptions.BadRequestException
import org.elvefen.base.exceptions.NetworkException
import org.elvefen.base.exceptions.NotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** executeAndWrap's mapping of HTTP errors, error bodies and transport failures. */
class ExecuteAndWrapTest {
  /**
   * Only execute matters: enqueue throws, so an asynchronous path would fail the test. clone makes
   * a new FakeCall with the same lambda.
   */
  private class FakeCall<T>(private val answer: () -> Response<T>) : Call<T> {
    override fun execute(): Response<T> = answer()
    override fun enqueue(callback: Callback<T>) = throw UnsupportedOperationException()
    override fun isExecuted() = false
    override fun cancel() = Unit
    override fun isCanceled() = false
    override fun clone(): Call<T> = FakeCall(answer)
    override fun request() = Request.Builder().url("http://127.0.0.1/").build()
    override fun timeout() = Timeout.NONE
  }

  /**
   * Builds a Retrofit error response with the given status and a JSON body.
   */
  private fun error(status: Int, body: String) =
    FakeCall<String> { Response.error(status, body.toResponseBody("application/json".toMediaType())) }

  @Test
  fun successCarriesTheBody() {
    assertEquals(ApiResult.Success("ok"), executeAndWrap(FakeCall { Response.success("ok") }))
  }

  @Test
  fun errorBodyCodeWinsOverTheHttpStatus() {
    // By status alone, 400 would give a BadRequestException; the body's code 1002 yields
    // NotFoundException instead, and its cause becomes the message.
    val result = executeAndWrap(error(400, """{"code":1002,"cause":"gone"}""")) as ApiResult.Error
    assertTrue(result.e is NotFoundException)
    assertEquals("gone", result.e.message)
  }

  @Test
  fun unparseableBodyFallsBackToTheStatus() {
    val result = executeAndWrap(error(400, "not json")) as ApiResult.Error
    assertTrue(result.e is BadRequestException)
  }

  @Test
  fun ioFailureIsANetworkError() {
    // The lambda throws from execute, just as a dropped connection would.
    val result = executeAndWrap(FakeCall<String> { throw IOException("reset") }) as ApiResult.Error
    assertTrue(result.e is NetworkException)
  }
}
