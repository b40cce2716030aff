/*
 * Stamps each request with a fresh random uber-trace-id header. If the first attempt fails with an
 * SSL handshake error, it retries once with "Connection: close". If that retry throws as well, it
 * returns a synthetic 503 response instead of throwing.
 */
package org.elvefen.request

import java.util.UUID
import javax.net.ssl.SSLHandshakeException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class TraceIdInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val traceId = generateUberTraceId()

        // Add 'uber-trace-id' header
        val requestWithTraceId = originalRequest.newBuilder()
            .header("uber-trace-id", traceId)
            .build()

        return try {
            // Only SSLHandshakeException triggers the retry; any other exception from the first
            // attempt propagates to the caller.
            chain.proceed(requestWithTraceId)
        } catch (e: SSLHandshakeException) {
            // Retry without connection pooling
            val retriedRequest = requestWithTraceId.newBuilder()
                .removeHeader("Connection")
                .header("Connection", "close")
                .build()

            try {
                chain.proceed(retriedRequest)
            } catch (retryException: Exception) {
                // The 503 wraps the traced request with an empty text/plain body, and its message
                // carries the retry exception's text.
                makeErrorResponse(requestWithTraceId, retryException)
            }
        }
    }

    private fun generateUberTraceId(): String {
        // The trace ID is the first 16 hex digits of one random UUID and the span ID the first 8
        // of another, e.g. "3f2a9c01d44b4e7a:9bc10e22:0:1".
        val traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        val spanId = UUID.randomUUID().toString().replace("-", "").substring(0, 8)

        val sampled = "0"
        val flags = "1"

        // Format: ${traceId}:${spanId}:${sampled}:${flags}
        return "$traceId:$spanId:$sampled:$flags"
    }

    private fun makeErrorResponse(request: Request, e: Exception): Response {
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(503)
            .message("Network error: ${e.message ?: "unknown"}")
            .body("".toResponseBody("text/plain".toMediaType()))
            .build()
    }
}
