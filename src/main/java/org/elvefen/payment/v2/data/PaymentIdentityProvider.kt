/*
 * Supplies the current payment identity, or null when there is none.
 */
package org.elvefen.payment.v2.data

fun interface PaymentIdentityProvider {
    fun current(): PaymentIdentity?
}
