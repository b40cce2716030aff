/*
 * Runs requests and turns every outcome into an ApiResult instead of throwing. For Retrofit calls,
 * a non-2xx response goes through getApiError, using the parsed body's code, or else the HTTP
 * status. For suspend calls returning SocialResponse, the success flag decides the result.
 */
package org.elvefen.request

import com.google.gson.Gson
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import org.elvefen.base.exceptions.NetworkException
import org.elvefen.base.exceptions.ParseErrorException
import org.elvefen.base.exceptions.getApiError
import org.elvefen.request.models.SocialResponse
import retrofit2.Call
import retrofit2.Response

fun <T> executeAndWrap(call: Call<T>): ApiResult<T?> = try {
    val response: Response<T> = call.execute()
    if (response.isSuccessful) {
        ApiResult.Success(response.body())
    } else {
        val errorString = response.errorBody()?.string()
        // A body that isn't valid JSON parses to null. For example, a 502 with an HTML body
        // becomes getApiError(502, null).
        val parsedError: ErrorResponse? = errorString?.let {
            try {
                Gson().fromJson(it, ErrorResponse::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // The message field is preferred, and cause is used only when message is absent.
        val errorMessage = parsedError?.message ?: parsedError?.cause
        val custom = response.code()
        ApiResult.Error(
            getApiError(
                parsedError?.code ?: custom,
                errorMessage
            )
        )
    }
} catch (e: RuntimeException) {
    // Runtime exceptions pass through unchanged. An IOException becomes NetworkException, and any
    // other checked exception becomes ParseErrorException.
    ApiResult.Error(e)
} catch (e: IOException) {
    ApiResult.Error(NetworkException("Network error: ${e.message}", e))
} catch (e: Exception) {
    ApiResult.Error(ParseErrorException(e.message))
}

/**
 * The same as [executeAndWrap], called on the [Call]. The success value is typed as the call's body
 * type, so a body Retrofit gives as null reaches the caller as null.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("executeAndWrapCall")
fun <T> Call<T>.executeAndWrap(): ApiResult<T> = executeAndWrap(this) as ApiResult<T>

suspend inline fun <T> executeAndWrapLatency(
    crossinline call: suspend () -> SocialResponse<T>
): ApiResult<T?> = try {
    val response: SocialResponse<T> = call()
    if (response.success) {
        ApiResult.Success(response.data)
    } else {
        // A failure without an error message yields a RuntimeException whose message is null.
        ApiResult.Error(RuntimeException(response.error?.message))
    }
} catch (e: CancellationException) {
    // Kotlin's CancellationException is a RuntimeException. It must be rethrown before the general
    // catch so coroutine cancellation isn't turned into an error result.
    throw e
} catch (e: Exception) {
    ApiResult.Error(ParseErrorException(e.message))
}
