/*
 * Seven states for showing premium purchase progress in the UI.
 */
package org.elvefen.authv2.domain

enum class PremiumPurchaseUiStatus {
  IDLE,
  STARTING,
  AWAITING_GOOGLE_PLAY,
  PENDING,
  PROCESSING,
  ACTIVE_AWAITING_OTP_RETRY,
  RECOVERABLE
}
