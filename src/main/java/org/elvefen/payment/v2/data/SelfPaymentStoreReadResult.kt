/*
 * Models the three outcomes of reading stored self-payment records, keeping the failure cause when
 * unreadable.
 */
package org.elvefen.payment.v2.data

sealed interface SelfPaymentStoreReadResult {
    data class Ready(val records: List<SelfPaymentRecord>) : SelfPaymentStoreReadResult
    data object Empty : SelfPaymentStoreReadResult
    data class Unreadable(val cause: Throwable) : SelfPaymentStoreReadResult
}
