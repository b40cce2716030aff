/*
 * The failure reasons shared by the prepare, launch and query results.
 */
package org.elvefen.payment.v2.data

enum class SelfGooglePlayFailure {
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    PRODUCT_UNAVAILABLE,
    INVALID_BACKEND_CONTEXT,
    DEVELOPER_ERROR,
    UNKNOWN,
}
