/*
 * Four purchase statuses a Known outcome can report, active through inactive.
 */
package org.elvefen.authv2.domain

enum class PremiumPurchaseStatus {
  ACTIVE,
  PENDING,
  PROCESSING,
  INACTIVE
}
