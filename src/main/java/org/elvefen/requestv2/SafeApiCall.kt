package org.elvefen.requestv2

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import org.elvefen.request.models.ErrorResponse2
import retrofit2.Response

// Error codes of the payments API; they are the payment result codes of clientapi.payments.v1.
private const val OTP_INVALID = 4
private const val INSUFFICIENT_FUNDS = 13
private const val SUBSCRIPTION_ALREADY_ACTIVE = 14

/**
 * Runs one payments request. A 2xx answer with a body is Success; an error body {code, message}
 * becomes the matching exception (wrong code, low balance, subscription already active) or a
 * ServerException; a lost connection becomes a NetworkException. Cancellation is passed on.
 */
suspend fun <T> safeApiCall(call: suspend () -> Response<T>): ApiResult2<T> = try {
    val response = call()
    val body = response.body()
    if (response.isSuccessful && body != null) {
        ApiResult2.Success(body)
    } else {
        val error = response.errorBody()?.string()
            ?.let { runCatching { Gson().fromJson(it, ErrorResponse2::class.java) }.getOrNull() }
        val message = error?.message ?: error?.cause ?: response.message()
        ApiResult2.Error(
            when (error?.code) {
                OTP_INVALID -> IncorrectOtpCodeException(message)
                INSUFFICIENT_FUNDS -> InsufficientBalanceException(message)
                SUBSCRIPTION_ALREADY_ACTIVE -> SubscriptionAlreadyExistsException(message)
                else -> ServerException(message)
            }
        )
    }
} catch (e: CancellationException) {
    throw e
} catch (e: IOException) {
    ApiResult2.Error(NetworkException(e.message, e))
} catch (e: Exception) {
    ApiResult2.Error(ServerException(e.message))
}
