package org.elvefen.events.transport

import clientapi.events.v1.ContentEvent
import clientapi.events.v1.IngestBatchRequest
import clientapi.events.v1.IngestBatchResponse
import clientapi.common.v1.ApiError
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import java.util.concurrent.TimeUnit
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.encodeProto
import org.signal.core.util.logging.Log

/**
 * Sends one batch of content events over [SocialV2Api.ingestBatch], with the
 * encoded `IngestBatchRequest` as the request body, and maps the reply to an
 * [IngestOutcome].
 */
class EventsTransport(private val api: SocialV2Api) {
  suspend fun send(events: List<ContentEvent>): IngestOutcome {
    val response =
      try {
        api.ingestBatch(IngestBatchRequest(events = events).encodeProto())
      } catch (t: IOException) {
        // IOException must be caught before the general Exception clause, or its branch would be
        // unreachable; both keep the batch queued with no pacing hint.
        return IngestOutcome.RetryLater(null, "io: ${t.message}")
      } catch (t: CancellationException) {
        throw t
      } catch (t: Exception) {
        return IngestOutcome.RetryLater(null, "transport: ${t.message}")
      }

    // Any non-2xx status, 3xx included, is mapped for the whole batch before a body is read; the
    // per-event split below runs only on success.
    if (!response.isSuccessful) return failure(response.code(), response.headers()["Retry-After"], response.errorBody()?.bytes())

    // A success with no body keeps the whole batch queued rather than counting it as handled.
    val body = response.body()?.bytes() ?: return IngestOutcome.RetryLater(null, "empty 200 body")
    val decoded =
      try {
        IngestBatchResponse.ADAPTER.decode(body)
      } catch (t: Exception) {
        return IngestOutcome.RetryLater(null, "undecodable 200 body: ${t.message}")
      }

    // Duplicate ids collapse here, so anomalies counts distinct ids.
    val sent = events.map { it.event_id }.toSet()
    val accepted = decoded.accepted.toSet()
    // Rejections are split by their retryable flag.
    val terminalRejected = decoded.rejected.filter { !it.retryable }.map { it.event_id }.toSet()
    val retryableRejected = decoded.rejected.filter { it.retryable }.map { it.event_id }.toSet()
    // Ids that were sent but appear in none of the server's arrays.
    val anomalies = sent - accepted - terminalRejected - retryableRejected

    if (terminalRejected.isNotEmpty()) {
      val sample = decoded.rejected.firstOrNull { !it.retryable }
      Log.w(TAG, "batch: ${terminalRejected.size} terminally rejected, e.g. ${sample?.reason_code} ${sample?.reason}")
    }
    if (anomalies.isNotEmpty()) {
      Log.w(TAG, "batch: ${anomalies.size} ids returned in neither array — keeping them queued")
    }
    return IngestOutcome.Handled(accepted, terminalRejected, retryableRejected, anomalies, decoded.server_time_ms)
  }

  /** Map a non-2xx failure to a batch-level [IngestOutcome]. */
  private fun failure(
    code: Int,
    retryAfterHeader: String?,
    errorBody: ByteArray?,
  ): IngestOutcome {
    // An error body that doesn't decode as an ApiError falls back to the HTTP status.
    val apiError = errorBody?.let { runCatching { ApiError.ADAPTER.decode(it) }.getOrNull() }
    val detail = apiError?.let { "${it.code} ${it.detail}" } ?: "http $code"

    return when (code) {
      400 -> {
        IngestOutcome.DropBatch(detail)
      }
      401 -> {
        // Kept queued rather than dropped; no pacing hint.
        IngestOutcome.RetryLater(null, "unauthenticated: $detail")
      }
      403, 404 -> {
        // Kept queued and retried only after the long pause.
        IngestOutcome.RetryLater(LONG_PAUSE_MS, "not retried automatically: $detail")
      }
      422 -> {
        IngestOutcome.DropBatch(detail)
      }
      429 -> {
        // Retry-After is honoured only here and in the fallback branch; "120" becomes 120000 ms,
        // while an HTTP-date or a missing header gives null.
        IngestOutcome.RetryLater(parseRetryAfterMs(retryAfterHeader), "rate limited: $detail")
      }
      else -> IngestOutcome.RetryLater(parseRetryAfterMs(retryAfterHeader), detail)
    }
  }

  /** Honours `Retry-After` (whole seconds), else null. */
  private fun parseRetryAfterMs(header: String?): Long? = header?.trim()?.toLongOrNull()?.let { TimeUnit.SECONDS.toMillis(it) }

  companion object {
    private const val TAG = "ContentEvents"
    /**
     * Five minutes, i.e. 300000 ms.
     */
    private val LONG_PAUSE_MS = TimeUnit.MINUTES.toMillis(5)
  }
}
