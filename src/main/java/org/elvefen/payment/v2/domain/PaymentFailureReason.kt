/*
 * Enumerates the causes a payment attempt can fail with, from network and authentication problems
 * to store, account and business rejections.
 */
package org.elvefen.payment.v2.domain

enum class PaymentFailureReason {
    NETWORK,
    UNAUTHENTICATED,
    RATE_LIMITED,
    INVALID_RESPONSE,
    STORE_UNAVAILABLE,
    PRODUCT_UNAVAILABLE,
    INVALID_STORE_CONTEXT,
    USER_CANCELLED,
    JOURNAL_UNAVAILABLE,
    ACCOUNT_CHANGED,
    CHECKOUT_IN_PROGRESS,
    BUSINESS_REJECTED,
    TMCELL_REQUIRED,
}
