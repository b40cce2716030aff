/*
 * Checks that EncryptedSelfPaymentStore keeps a SelfPaymentRecord across instances. One instance
 * writes it and fresh instances read, so the result comes from what was stored for the
 * application, not from an object in memory.
 */
package org.elvefen.payment.v2.data

import keystore.stub.installAndroidKeyStoreStandIn
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.StoreProductType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The encrypted payments journal (Q4's base) writes and reads back through the keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
class EncryptedSelfPaymentStoreTest {
  @Test
  fun recordPersistsAndReadsBack() {
    // Installed before any store is built.
    installAndroidKeyStoreStandIn()
    val app = RuntimeEnvironment.getApplication()
    val record = SelfPaymentRecord(
      localId = "local-1",
      payerAccountId = "1001",
      product = PaymentProduct("premium", "premium-month", StoreProductType.SUBSCRIPTION),
      provider = PaymentProvider.TMCELL,
      source = PaymentSource.SETTINGS,
      createIdempotencyKey = "key-1",
      orderId = "order-1",
      createdAtEpochMillis = 1_000L,
      updatedAtEpochMillis = 2_000L,
    )
    // Nothing written yet reads as Empty, not as an empty Ready list.
    assertEquals(SelfPaymentStoreReadResult.Empty, EncryptedSelfPaymentStore(app).read())
    EncryptedSelfPaymentStore(app).upsert(record)
    // A new store reads the file back with the key the keystore kept.
    assertEquals(SelfPaymentStoreReadResult.Ready(listOf(record)), EncryptedSelfPaymentStore(app).read())
  }
}
