/*
 * Checks in one test how AndroidPaymentProviderPolicy picks a provider from a phone number alone,
 * for a product, and as the fallback once the chosen one is inactive.
 */
package org.elvefen.payment.v2.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The phone number picks the provider; campaigns are TMCELL only; only TMCELL falls back to Google Play. */
class AndroidPaymentProviderPolicyTest {
  @Test
  fun phoneNumberPicksTheProvider() {
    val policy = AndroidPaymentProviderPolicy
    assertEquals(PaymentProvider.TMCELL, policy.providerFor("+99365123456"))
    // The same digits without the leading + are not matched, and neither is null.
    assertEquals(PaymentProvider.GOOGLE_PLAY, policy.providerFor("99365123456"))
    assertEquals(PaymentProvider.GOOGLE_PLAY, policy.providerFor(null))
    // A campaign with an unmatched number gets no provider at all.
    assertNull(policy.providerFor(PaymentProduct.campaign("c1"), "+4915112345678"))
    assertEquals(PaymentProvider.TMCELL, policy.providerFor(PaymentProduct.campaign("c1"), "+99365123456"))
    assertEquals(PaymentProvider.GOOGLE_PLAY, policy.alternativeAfterServiceInactive(PaymentProduct.subscription("p"), PaymentProvider.TMCELL))
    assertNull(policy.alternativeAfterServiceInactive(PaymentProduct.campaign("c1"), PaymentProvider.TMCELL))
  }
}
