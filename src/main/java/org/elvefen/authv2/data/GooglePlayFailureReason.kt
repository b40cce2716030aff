/*
 * Failure reasons shared by the prepare, launch, query and billing-update result types.
 */
package org.elvefen.authv2.data

enum class GooglePlayFailureReason {
  SERVICE_UNAVAILABLE,
  BILLING_UNAVAILABLE,
  PRODUCT_UNAVAILABLE,
  INVALID_BACKEND_CONTEXT,
  DEVELOPER_ERROR,
  UNKNOWN
}
