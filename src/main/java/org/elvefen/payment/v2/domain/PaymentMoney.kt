/*
 * Pairs an amount kept as a decimal string with a currency, neither of which is validated here.
 */
package org.elvefen.payment.v2.domain

data class PaymentMoney(
    val decimalValue: String,
    val currency: String,
)
