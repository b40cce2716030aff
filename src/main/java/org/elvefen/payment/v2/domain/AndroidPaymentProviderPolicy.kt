/*
 * Chooses the payment provider from the phone number: numbers starting with +993 get TMCELL, while
 * null or any other number gets Google Play.
 */
package org.elvefen.payment.v2.domain

object AndroidPaymentProviderPolicy : PaymentProviderPolicy {
    private const val TURKMENISTAN_PREFIX = "+993"

    override fun providerFor(phoneE164: String?): PaymentProvider =
        if (phoneE164?.startsWith(TURKMENISTAN_PREFIX) == true) {
            PaymentProvider.TMCELL
        } else {
            PaymentProvider.GOOGLE_PLAY
        }
}
