/*
 * Stand-in backend (see BackendStub): Premium bought with Google Play before sign-up (PreAuthPaymentsApi,
 * protobuf bodies of clientapi.payments.v1). A purchase is made for a phone number; it turns active when the
 * app confirms a purchase token that Google Play (the billing stand-in, billing.stub.PlayBilling.current) holds for its
 * product and account. An active purchase lets the number ask for a code by the providers that need Premium,
 * and the account signed up with that number holds Premium.
 */
package backend.stub

import billing.stub.PlayBilling
import clientapi.payments.v1.BeginPremiumPurchaseRequest
import clientapi.payments.v1.BeginPremiumPurchaseResponse
import clientapi.payments.v1.ConfirmPremiumPurchaseRequest
import clientapi.payments.v1.GetPremiumPurchaseStatusRequest
import clientapi.payments.v1.PremiumPurchaseBeginStatus
import clientapi.payments.v1.PremiumPurchaseConfirmationStatus
import clientapi.payments.v1.PremiumPurchaseResult
import clientapi.payments.v1.Provider
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString

class PreAuthPremium {
  class Purchase(val id: String, val phone: String, val beginKey: String, val accountId: String, val deadline: Instant) {
    @Volatile var token: String? = null
    @Volatile var activeUntil: Instant? = null
  }
  val purchases: MutableList<Purchase> = CopyOnWriteArrayList()

  /** Until when [phone] holds Premium bought before sign-up; null when it holds none now. */
  fun activeUntil(phone: String): Instant? =
    purchases.mapNotNull { p -> p.activeUntil?.takeIf { p.phone == phone && it.isAfter(Instant.now()) } }.maxOrNull()

  companion object {
    const val PRODUCT_ID = "premium_1m"
    val CONFIRM_WITHIN: Duration = Duration.ofMinutes(30)
    val PERIOD: Duration = Duration.ofDays(30)
  }
}

val BackendStub.preAuthPremium: PreAuthPremium get() = state(PreAuthPremium::class.java) { PreAuthPremium() }

internal fun BackendStub.preAuthPremiumRoutes() {
  fun purchase(id: String) = preAuthPremium.purchases.firstOrNull { it.id == id } ?: throw BackendStub.Status(404, "no purchase $id")
  fun result(p: PreAuthPremium.Purchase): BackendStub.Reply {
    val until = p.activeUntil?.takeIf { it.isAfter(Instant.now()) }
    val status = if (until != null) PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_ACTIVE
      else PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_INACTIVE
    return proto(PremiumPurchaseResult(status, p.id, status.name.substringAfterLast('_').lowercase(), until?.epochSecond ?: 0L,
      until != null, false, ByteString.EMPTY))
  }

  route("POST", "/api/v2/payments/premium/begin") { call ->
    val r = BeginPremiumPurchaseRequest.ADAPTER.decode(call.body)
    if (r.provider != Provider.PROVIDER_GOOGLE_PLAY || !r.phone_e164.matches(Regex("\\+[1-9][0-9]{6,14}")) || r.idempotency_key.isBlank()) {
      throw BackendStub.Status(400, "bad premium purchase request")
    }
    val plan = PlayBilling.products.getValue(PreAuthPremium.PRODUCT_ID)
    val existing = preAuthPremium.purchases.firstOrNull { it.beginKey == r.idempotency_key && it.phone == r.phone_e164 }
    val p = existing ?: PreAuthPremium.Purchase(UUID.randomUUID().toString(), r.phone_e164, r.idempotency_key,
      UUID.randomUUID().toString().replace("-", ""), Instant.now().plus(PreAuthPremium.CONFIRM_WITHIN)).also { preAuthPremium.purchases += it }
    val status = when {
      preAuthPremium.activeUntil(r.phone_e164) != null -> PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_ALREADY_ACTIVE
      existing != null -> PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_EXISTING
      else -> PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_READY
    }
    proto(BeginPremiumPurchaseResponse(status, p.id, Provider.PROVIDER_GOOGLE_PLAY, PreAuthPremium.PRODUCT_ID, p.deadline.epochSecond, "",
      p.accountId, plan.basePlanId, ByteString.EMPTY))
  }
  // Google Play must hold the token for this purchase's product and account; it is paid, so Premium starts.
  route("POST", "/api/v2/payments/premium/confirm") { call ->
    val r = ConfirmPremiumPurchaseRequest.ADAPTER.decode(call.body)
    val p = purchase(r.purchase_id)
    val token = r.google_play?.purchase_token.orEmpty()
    val paid = PlayBilling.current.purchases[token]?.takeIf { it.productId == PreAuthPremium.PRODUCT_ID && it.accountId == p.accountId }
      ?: throw BackendStub.Status(403, "Google Play holds no such purchase")
    if (p.token == null) {
      p.token = paid.token
      p.activeUntil = Instant.now().plus(PreAuthPremium.PERIOD)
    } else if (p.token != paid.token) throw BackendStub.Status(409, "the purchase was confirmed with another token")
    result(p)
  }
  route("POST", "/api/v2/payments/premium/status") { call ->
    result(purchase(GetPremiumPurchaseStatusRequest.ADAPTER.decode(call.body).purchase_id))
  }
}
