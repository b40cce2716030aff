package org.elvefen.events.transport

/**
 * Result of one `IngestBatch` call, mapped to a batch-level signal, with an
 * optional pacing hint (`null` when the server gave none).
 */
sealed interface IngestOutcome {
  /**
   * The server processed the batch and returned a per-event verdict. Only ever
   * from a 200 with a decodable body. [anomalies] are ids that were sent but
   * echoed in neither array.
   */
  data class Handled(val accepted: Set<String>, val terminalRejected: Set<String>, val retryable: Set<String>, val anomalies: Set<String>, val serverTimeMs: Long) : IngestOutcome

  /**
   * The server did not process the batch — keep the events queued and re-drive
   * after [retryAfterMs] (or null when no pause is known).
   */
  data class RetryLater(val retryAfterMs: Long?, val reason: String) : IngestOutcome

  /**
   * The batch will never be accepted as-is (400 or 422); [reason] records why.
   */
  data class DropBatch(val reason: String) : IngestOutcome
}
