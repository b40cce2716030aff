package org.elvefen.payment.v2.data

import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind

/**
 * Removal goes by localId, and read returns a SelfPaymentStoreReadResult rather than a bare
 * record.
 */
interface SelfPaymentStore {
    fun read(): SelfPaymentStoreReadResult
    fun upsert(record: SelfPaymentRecord)
    fun remove(localId: String)
}

/**
 * A campaign payment counts as completed only for a TMCELL record that was fulfilled with a
 * PAID or FULFILLED result, or that was closed with the PRODUCT_ALREADY_OWNED result.
 * Every other phase, product type or provider is not completed.
 */
fun SelfPaymentRecord.isCompletedCampaignPayment(): Boolean =
    product.type == "campaign" &&
        provider == PaymentProvider.TMCELL &&
        when (phase) {
            // In the FULFILLED phase, any other last result, including null, does not count as
            // completed.
            SelfPaymentPhase.FULFILLED ->
                lastResult in setOf(PaymentResultKind.PAID, PaymentResultKind.FULFILLED)
            // A closed record counts only when closed as already owned, never for other closing
            // results.
            SelfPaymentPhase.CLOSED ->
                lastResult == PaymentResultKind.PRODUCT_ALREADY_OWNED
            else -> false
        }
