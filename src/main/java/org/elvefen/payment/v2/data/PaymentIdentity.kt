/*
 * Holds an account id and an optional E.164 phone number.
 */
package org.elvefen.payment.v2.data

data class PaymentIdentity(val accountId: String, val phoneE164: String?)
