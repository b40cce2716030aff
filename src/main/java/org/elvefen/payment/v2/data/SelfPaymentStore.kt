package org.elvefen.payment.v2.data

/**
 * Removal goes by localId, and read returns a SelfPaymentStoreReadResult rather than a bare
 * record.
 */
internal interface SelfPaymentStore {
    fun read(): SelfPaymentStoreReadResult
    fun upsert(record: SelfPaymentRecord)
    fun remove(localId: String)
}
