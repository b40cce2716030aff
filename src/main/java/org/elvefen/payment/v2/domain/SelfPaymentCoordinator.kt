/*
 * Starts checkouts from drafts, resumes pending work for the current account and streams the
 * affected products.
 */
package org.elvefen.payment.v2.domain

import kotlinx.coroutines.flow.Flow

interface SelfPaymentCoordinator {
    val updates: Flow<PaymentProduct>

    fun checkout(draft: SelfPaymentDraft): SelfPaymentSession

    suspend fun resumeForCurrentAccount()
}
