package org.thoughtcrime.securesms.components

/**
 * A view that is told before and after it is moved to another parent (stands in for the missing
 * host class), so it can keep its state (e.g. a playing video) across the move.
 */
interface ReparentAware {
  fun onBeforeReparent()
  fun onAfterReparent()
}
