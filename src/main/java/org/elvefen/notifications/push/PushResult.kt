/*
 * Outcome of loading push details: a displayable push or a failure.
 */
package org.elvefen.notifications.push

sealed interface PushResult {
  data class Ready(val push: ValidatedPush) : PushResult

  data class Failed(val reason: PushFailure, val retryAfterMs: Long = 0) : PushResult
}
