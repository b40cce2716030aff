/*
 * Turns wire messages into protobuf request bodies and Retrofit responses into ClientApiResult
 * values. A successful response with a body is passed to the caller's parse function. A non-2xx
 * response is read as an ApiError envelope, and the HTTP status fills in any code the envelope
 * lacks. An IOException becomes UNAVAILABLE, and any other exception becomes INTERNAL. The log
 * policy decides how failures are logged: the two payment policies go through PaymentProtoDebugLog
 * and omit stack traces, while the others log ids and the throwable.
 */
package org.elvefen.request.clientapi

import clientapi.common.v1.ApiError
import clientapi.common.v1.ErrorCode
import com.squareup.wire.Message
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.signal.core.util.logging.Log
import retrofit2.Response

private const val TAG = "ProtoHttp"
private const val HEADER_REQUEST_ID = "X-Request-ID"
private const val HEADER_RETRY_AFTER = "Retry-After"

private val PROTO_MEDIA_TYPE = "application/x-protobuf".toMediaType()

/** Encode a generated wire [Message] to protobuf bytes in a [RequestBody]. */
fun <T : Message<T, *>> encodeProto(
  message: T,
  logPolicy: ProtoLogPolicy = ProtoLogPolicy.TYPED_BODY_IN_DEBUG
): RequestBody {
  val body = message.encode()
  return body.toRequestBody(PROTO_MEDIA_TYPE)
}

/** [encodeProto] called on the message. */
@JvmName("encodeProtoOf")
fun <T : Message<T, *>> T.encodeProto(
  logPolicy: ProtoLogPolicy = ProtoLogPolicy.TYPED_BODY_IN_DEBUG
): RequestBody = encodeProto(message = this, logPolicy = logPolicy)

/** [decodeProto] called on the response. */
@JvmName("decodeProtoOf")
fun <T> Response<ResponseBody>.decodeProto(
  logPolicy: ProtoLogPolicy = ProtoLogPolicy.TYPED_BODY_IN_DEBUG,
  decodeMessage: (ByteArray) -> T
): ClientApiResult<T> = decodeProto(response = this, logPolicy = logPolicy, parse = decodeMessage)

/**
 * Decode a successful protobuf response body and lift the transport Retrofit [Response]
 * into a [ClientApiResult].
 */
fun <T> decodeProto(response: Response<ResponseBody>, parse: (ByteArray) -> T): ClientApiResult<T> =
  decodeProto(response, ProtoLogPolicy.TYPED_BODY_IN_DEBUG, parse)

/**
 * Decode a successful protobuf response body and lift the transport Retrofit [Response]
 * into a [ClientApiResult].
 */
fun <T> decodeProto(
  response: Response<ResponseBody>,
  logPolicy: ProtoLogPolicy,
  parse: (ByteArray) -> T
): ClientApiResult<T> {
  // This is read once, up front, and a missing header becomes an empty string; every error branch,
  // including the catch blocks, reuses it.
  val requestId = response.headers()[HEADER_REQUEST_ID].orEmpty()
  return try {
    if (response.isSuccessful) {
      // A null body gives INTERNAL "empty body" without calling parse; bytes() reads the whole
      // body and may throw IOException, which is caught below.
      val bytes = response.body()?.bytes() ?: return ClientApiResult.Error(
        code = ErrorCode.ERROR_CODE_INTERNAL,
        detail = "empty body",
        requestId = requestId
      )
      // An exception thrown by parse falls to the generic catch and becomes INTERNAL.
      ClientApiResult.Success(parse(bytes))
    } else {
      val error = response.toClientApiError(requestId)
      if (logPolicy.isPaymentPolicy()) {
        Log.w(TAG, "${response.code()} ${PaymentProtoDebugLog.route(response.raw().request.url)} code=${error.code.name}")
        // The body is logged in chunks only when PaymentProtoDebugLog.body returns non-null.
        PaymentProtoDebugLog.body(error)?.let(::logChunked)
      } else {
        Log.w(
          TAG,
          "${response.code()} ${response.route()} req=${error.requestId} trace=${error.traceId} code=${error.code.name}"
        )
      }
      error
    }
  } catch (e: IOException) {
    if (logPolicy.isPaymentPolicy()) {
      // Payment policies log only the exception class name, never its message or stack trace.
      Log.w(TAG, "proto call transport error (${e::class.java.simpleName}, req=${PaymentProtoDebugLog.reference(requestId)})")
    } else {
      Log.w(TAG, "proto call transport error (req=$requestId)", e)
    }
    ClientApiResult.Error(code = ErrorCode.ERROR_CODE_UNAVAILABLE, detail = e.message.orEmpty(), requestId = requestId)
  } catch (e: Exception) {
    if (logPolicy.isPaymentPolicy()) {
      Log.w(TAG, "proto decode error (${e::class.java.simpleName}, req=${PaymentProtoDebugLog.reference(requestId)})")
    } else {
      Log.w(TAG, "proto decode error (req=$requestId)", e)
    }
    ClientApiResult.Error(code = ErrorCode.ERROR_CODE_INTERNAL, detail = e.message.orEmpty(), requestId = requestId)
  }
}

/**
 * Only two of the four policies count as payment policies.
 */
private fun ProtoLogPolicy.isPaymentPolicy(): Boolean =
  this == ProtoLogPolicy.PAYMENT_SAFE_DEBUG ||
    this == ProtoLogPolicy.PAYMENT_DEBUG

private fun Response<ResponseBody>.toClientApiError(headerRequestId: String): ClientApiResult.Error {
  // If the error body is unreadable or is not an ApiError, the failure is swallowed to null, so
  // the code comes from the HTTP status alone.
  val env = runCatching {
    errorBody()?.bytes()?.let { ApiError.ADAPTER.decode(it) }
  }.getOrNull()

  // Example: an envelope code of UNSPECIFIED with status 429 resolves to RATE_LIMITED.
  val code = env?.code?.takeIf { it != ErrorCode.ERROR_CODE_UNSPECIFIED }
    ?: httpStatusToErrorCode(code())

  // Rate-limit details are attached whenever the resolved code is RATE_LIMITED, whether it came
  // from the body or the status. A zero or negative limit or reset time becomes null. Retry-After
  // is kept only as a non-negative integer, so "30" gives 30 while "-1" or an HTTP date gives
  // null.
  val rateLimit = if (code == ErrorCode.ERROR_CODE_RATE_LIMITED) {
    ClientApiRateLimit(
      scope = env?.rate_limit?.scope.orEmpty(),
      limit = env?.rate_limit?.limit?.takeIf { it > 0L },
      resetAtEpochSeconds = env?.rate_limit?.reset_at?.epochSecond?.takeIf { it > 0L },
      retryAfterSeconds = headers()[HEADER_RETRY_AFTER]?.toLongOrNull()?.takeIf { it >= 0L }
    )
  } else {
    null
  }

  return ClientApiResult.Error(
    code = code,
    detail = env?.detail.orEmpty(),
    requestId = env?.request_id?.takeIf { it.isNotEmpty() } ?: headerRequestId,
    traceId = env?.trace_id.orEmpty(),
    fieldViolations = if (code == ErrorCode.ERROR_CODE_VALIDATION_FAILED) {
      env?.field_violations
        ?.map { ClientApiFieldViolation(field = it.field_, rule = it.rule) }
        .orEmpty()
    } else {
      emptyList()
    },
    rateLimit = rateLimit
  )
}

/**
 * Returns the encoded path only, without host or query.
 */
private fun Response<*>.route(): String =
  raw().request.url.encodedPath

private fun Response<*>.url(): String =
  raw().request.url.toString()

private const val CHUNK = 3500

private fun logChunked(message: String) {
  var index = 0
  // Chunks are split by UTF-16 char count. Example: 8000 chars log as 3500, 3500 and 1000, and an
  // empty message logs nothing.
  while (index < message.length) {
    val end = minOf(index + CHUNK, message.length)
    Log.d(TAG, message.substring(index, end))
    index = end
  }
}

/**
 * Any status not listed, such as 500 or 502, maps to INTERNAL.
 */
private fun httpStatusToErrorCode(status: Int): ErrorCode = when (status) {
  400 -> ErrorCode.ERROR_CODE_INVALID_ARGUMENT
  401 -> ErrorCode.ERROR_CODE_UNAUTHENTICATED
  403 -> ErrorCode.ERROR_CODE_PERMISSION_DENIED
  404 -> ErrorCode.ERROR_CODE_NOT_FOUND
  422 -> ErrorCode.ERROR_CODE_VALIDATION_FAILED
  429 -> ErrorCode.ERROR_CODE_RATE_LIMITED
  503 -> ErrorCode.ERROR_CODE_UNAVAILABLE
  504 -> ErrorCode.ERROR_CODE_TIMEOUT
  else -> ErrorCode.ERROR_CODE_INTERNAL
}

/** Converts this error into a throwable [ClientApiException]. */
fun ClientApiResult.Error.toException(): ClientApiException =
  ClientApiException(code = code, detail = detail, requestId = requestId, traceId = traceId)
