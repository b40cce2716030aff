/*
 * Reasons a push load can fail; only NETWORK and RATE_LIMITED are retryable.
 */
package org.elvefen.notifications.push

enum class PushFailure(val retryable: Boolean = false) {
  UNAVAILABLE,
  FORBIDDEN,
  SIGN_IN,
  UNSUPPORTED,
  INVALID,
  ACCOUNT_CHANGED,
  NETWORK(retryable = true),
  RATE_LIMITED(retryable = true)
}
