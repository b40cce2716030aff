/*
 * Three results of beginning a premium purchase: store needed with a mode and context, already
 * active, or invalid response.
 */
package org.elvefen.authv2.domain

sealed interface PremiumBeginOutcome {
  class StoreRequired(
    val mode: PremiumBeginMode,
    val context: GooglePlayPurchaseContext
  ) : PremiumBeginOutcome

  data object AlreadyActive : PremiumBeginOutcome

  data object InvalidResponse : PremiumBeginOutcome
}
