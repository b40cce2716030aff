/*
 * Entry points for starting a gift checkout and resuming one.
 */
package org.elvefen.payment.v2.gift

interface GiftPaymentCoordinator {
    fun checkout(draft: GiftPaymentDraft): GiftPaymentSession
    suspend fun resumeForCurrentAccount()
}
