/*
 * Lists the two providers a checkout can be routed to.
 */
package org.elvefen.payment.v2.domain

enum class PaymentProvider {
    TMCELL,
    GOOGLE_PLAY,
}
