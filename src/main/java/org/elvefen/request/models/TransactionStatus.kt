/*
 * Maps each transaction state to an Int value, from 0 for unknown to 4 for success.
 */
package org.elvefen.request.models

enum class TransactionStatus(val value: Int) {
    TransactionStatusUnknown(0),
    TransactionStatusCreated(1),
    TransactionStatusPending(2),
    TransactionStatusFailed(3),
    TransactionStatusSuccess(4),
}
