/*
 * Result of checking a premium purchase: either Known, with its status and details, or
 * InvalidResponse.
 */
package org.elvefen.authv2.domain

sealed interface PremiumPurchaseOutcome {
  class Known(
    val status: PremiumPurchaseStatus,
    val purchaseId: String,
    val effectiveExpiresAtEpochSeconds: Long?,
    val autoRenewing: Boolean,
    val acknowledgementPending: Boolean,
    val diagnosticLifecycleState: String?
  ) : PremiumPurchaseOutcome {
    /**
     * Masks purchaseId as <redacted> and leaves out diagnosticLifecycleState entirely, so logging
     * this value shows neither one.
     */
    override fun toString(): String =
      "Known(status=$status, purchaseId=<redacted>, effectiveExpiresAtEpochSeconds=$effectiveExpiresAtEpochSeconds, autoRenewing=$autoRenewing, acknowledgementPending=$acknowledgementPending)"
  }

  data object InvalidResponse : PremiumPurchaseOutcome
}
