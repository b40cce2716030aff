/*
 * Closed set of payment-flow states: singleton objects for each stage, plus Error carrying its
 * exception, so a when over it can be exhaustive.
 */
package org.elvefen.payment.viewmodels

sealed class PaymentState {
    object Idle : PaymentState()
    object Success: PaymentState()
    object ResentOtp: PaymentState()
    object GetSubscriptions: PaymentState()
    object Loading : PaymentState()
    object Empty : PaymentState()
    object Wait : PaymentState()
    object SentOtp : PaymentState()
    data class Error(val exception: Exception) : PaymentState()
}
