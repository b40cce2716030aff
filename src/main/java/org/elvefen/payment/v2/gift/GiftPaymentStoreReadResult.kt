/*
 * Represents a gift payment store read as empty, a record list, or a failure.
 */
package org.elvefen.payment.v2.gift

sealed interface GiftPaymentStoreReadResult {
    data object Empty: GiftPaymentStoreReadResult
    data class Ready(val records: List<GiftPaymentRecord>): GiftPaymentStoreReadResult
    data class Unreadable(val cause: Throwable): GiftPaymentStoreReadResult
}
