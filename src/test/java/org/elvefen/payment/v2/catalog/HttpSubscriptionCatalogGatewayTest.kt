/*
 * Runs HttpSubscriptionCatalogGateway through Retrofit against a BackendStub server, with a
 * language lambda that always gives "en". The route handler is registered when the gateway is
 * built. It keeps the query string of the last call and answers with whatever offers holds, so
 * each test sets offers first and then calls getOffers. The server is closed after every test.
 */
package org.elvefen.payment.v2.catalog

import backend.stub.BackendStub
import clientapi.subscriptions.v1.ListSubscriptionOffersResponse
import clientapi.subscriptions.v1.Money
import clientapi.subscriptions.v1.SubscriptionOffer
import clientapi.subscriptions.v1.SubscriptionType
import kotlinx.coroutines.runBlocking
import okio.ByteString
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.request.api.SocialV2Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import clientapi.subscriptions.v1.PaymentProvider as ProtoProvider

/** Q1: the Premium screen gets only the enabled offers of the asked kind and provider; repeated product ids void the catalogue. */
class HttpSubscriptionCatalogGatewayTest {
  private val stub = BackendStub()
  private var offers = emptyList<SubscriptionOffer>()
  private var query = ""
  private val gateway = HttpSubscriptionCatalogGateway(
    Retrofit.Builder().baseUrl(stub.baseUrl).build().create(SocialV2Api::class.java), { "en" },
  ).also {
    stub.route("GET", "/api/v2/subscriptions/offers") { call ->
      query = call.query.toString()
      stub.proto(ListSubscriptionOffersResponse(offers))
    }
  }

  /**
   * Only the product id, kind and enabled flag vary; every offer costs 2500 in "tmt" and names the
   * TMCELL provider.
   */
  private fun offer(id: String, type: SubscriptionType = SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM, enabled: Boolean = true) =
    SubscriptionOffer("subscription", id, type, 1, Money(2500, "tmt"), null, null, 0, "1 month", "", "", enabled,
      ProtoProvider.PAYMENT_PROVIDER_TMCELL, "", "", ByteString.EMPTY)

  @After fun close() = stub.close()

  @Test
  fun keepsEnabledOffersOfTheAskedKind() = runBlocking {
    // Of three offers only premium_1m survives: business_1m is the wrong kind and premium_off is
    // disabled.
    offers = listOf(offer("premium_1m"), offer("business_1m", SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS), offer("premium_off", enabled = false))
    val result = gateway.getOffers(SubscriptionKind.PREMIUM, PaymentProvider.TMCELL) as SubscriptionCatalogResult.Success
    assertEquals(listOf("premium_1m"), result.offers.map { it.ownerProductId })
    // The amount passes through unchanged while the currency comes back in upper case.
    assertEquals(CatalogMoney(2500, "TMT"), result.offers.single().price)
    assertTrue(query, query.contains("subscription_type=premium") && query.contains("provider=tmcell"))
  }

  @Test
  fun repeatedProductIdsFailTheCatalogue() = runBlocking {
    // Two offers with one id make the whole result a Failure, not a list with one offer.
    offers = listOf(offer("premium_1m"), offer("premium_1m"))
    assertTrue(gateway.getOffers(SubscriptionKind.PREMIUM, PaymentProvider.TMCELL) is SubscriptionCatalogResult.Failure)
  }
}
