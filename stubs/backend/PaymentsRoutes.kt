/*
 * Stand-in backend (see BackendStub): subscription offers and payments, v1 and v2 (also of one guest or activity; v2 also
 * of a paid sticker pack, a Super Like pack and an approved campaign of the payer's). A carrier (TMCELL) purchase
 * completes only when the user confirms the one-time code this server sent to their phone (read it from
 * [PaymentStore.sentCodes], as the carrier's SMS would show it); a Google Play one (subscriptions that the Play Console,
 * billing.stub.PlayBilling.products, lists) when the app confirms a purchase token that Google Play (the billing
 * stand-in, PlayBilling.current) holds for its product and the payment's obfuscated ids. Paying grants the membership
 * (which renews until its user cancels it), buys and adds the pack, credits the Super Likes or marks the campaign paid.
 */
package backend.stub

import billing.stub.PlayBilling
import clientapi.payments.v1.ConfirmPaymentRequest
import clientapi.payments.v1.CreatePaymentRequest
import clientapi.payments.v1.GooglePlayPurchaseContext
import clientapi.payments.v1.PaymentResult
import clientapi.payments.v1.PaymentResultCode
import clientapi.payments.v1.Provider
import clientapi.payments.v1.ResendPaymentOtpRequest
import clientapi.subscriptions.v1.ListSubscriptionOffersResponse
import clientapi.subscriptions.v1.PaymentProvider
import clientapi.subscriptions.v1.SubscriptionOffer
import clientapi.subscriptions.v1.SubscriptionType
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOtpVerification
import clientapi.payments.v1.Money as PaymentMoney
import clientapi.subscriptions.v1.Money as OfferMoney

/**
 * A product the server sells: [type] is the membership a paid purchase grants, for [months]; [kind] the product type
 * the app names it by ("subscription", "sticker", "super_like_pack", "campaign").
 */
class Product(val id: String, val type: SubscriptionType, val months: Int, val priceMinor: Long, val currency: String,
  val title: String, val kind: String = "subscription")

class PaymentStore {
  val products: MutableList<Product> = CopyOnWriteArrayList(listOf(
    Product("premium_1m", SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM, 1, 2500, "TMT", "Premium, 1 month"),
    Product("premium_12m", SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM, 12, 24000, "TMT", "Premium, 12 months"),
    Product("business_1m", SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS, 1, 10000, "TMT", "Business, 1 month"),
  ))

  /** [play] is set when paid through Google Play: the purchase its sheet makes must carry that context's ids. */
  class Payment(val transactionId: String, val orderId: String, val userId: Int, val product: Product, val idempotencyKey: String,
    val play: GooglePlayPurchaseContext? = null) {
    @Volatile var code: String = ""
    @Volatile var codeExpires: Instant = Instant.EPOCH
    @Volatile var attemptsLeft = MAX_ATTEMPTS
    @Volatile var resendsLeft = MAX_RESENDS
    @Volatile var result = if (play == null) PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT else PaymentResultCode.PAYMENT_RESULT_CODE_READY
    val createdAt: Instant = Instant.now()
  }
  val payments: MutableList<Payment> = CopyOnWriteArrayList()
  /** The codes "texted" to each phone number, latest last. */
  val sentCodes = ConcurrentHashMap<String, MutableList<String>>()
  /** What each user holds: membership → paid until. */
  val memberships = ConcurrentHashMap<Int, MutableMap<SubscriptionType, Instant>>()
  /** The memberships each user bought, which renew until the user cancels them. */
  val renewing = ConcurrentHashMap<Int, MutableSet<SubscriptionType>>()

  companion object {
    const val MAX_ATTEMPTS = 3
    const val MAX_RESENDS = 3
    val CODE_LIFETIME: Duration = Duration.ofMinutes(5)
  }
}

val BackendStub.payments: PaymentStore get() = state(PaymentStore::class.java) { PaymentStore() }

/** The memberships [user] holds now, as the profile's membershipTypes. */
internal fun BackendStub.membershipsOf(user: BackendStub.User): List<String> =
  payments.memberships[user.id].orEmpty().filterValues { it.isAfter(Instant.now()) }.keys.map { it.name.removePrefix("SUBSCRIPTION_TYPE_") }

private val random = SecureRandom()

/** What [me] buys as [kind] [id]: an offer, a paid sticker pack, a Super Like pack (by slug) or an approved campaign of theirs. */
private fun BackendStub.product(me: BackendStub.User, kind: String, id: String): Product? {
  fun oneTime(amount: Number?, currency: String?, title: String?) = amount?.let {
    Product(id, SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED, 0, Math.round(it.toDouble() * 100), currency ?: "TMT", title.orEmpty(), kind)
  }
  return when (kind) {
    "subscription" -> payments.products.firstOrNull { it.id == id }
    "sticker" -> stickers.packs.firstOrNull { it.id.toString() == id && it.packType == "Paid" }?.let { oneTime(it.price?.amount, it.price?.currency, it.title) }
    "super_like_pack" -> superLikes.packs.firstOrNull { it.slug == id }?.let { oneTime(it.priceTmt, it.currency, "${it.quantity} Super Likes") }
    "campaign" -> targeting.campaigns.firstOrNull { (owner, c) -> owner == me.id && c.id.toString() == id && c.status == CAMPAIGN_APPROVED }
      ?.second?.let { oneTime(it.prices?.totalBudget, "TMT", "Campaign $id") }
    else -> null
  }
}
private const val CAMPAIGN_APPROVED = 3
private const val CAMPAIGN_PAID = 4

internal fun BackendStub.paymentsRoutes() {
  fun sendCode(p: PaymentStore.Payment) {
    p.code = (10000 + random.nextInt(90000)).toString()
    p.codeExpires = Instant.now().plus(PaymentStore.CODE_LIFETIME)
    payments.sentCodes.getOrPut(users.getValue(p.userId).phone) { CopyOnWriteArrayList() } += p.code
  }
  /** Unlock payments waiting for their code: transaction → the activity entry that paying unlocks. */
  val unlocking = ConcurrentHashMap<String, String>()
  /** A new payment of [product] (a carrier one texts its code), or the one [key] started before. */
  fun start(me: BackendStub.User, product: Product?, key: String, play: GooglePlayPurchaseContext? = null): PaymentStore.Payment {
    product ?: throw BackendStub.Status(404, "unknown product")
    payments.payments.firstOrNull { it.userId == me.id && key.isNotEmpty() && it.idempotencyKey == key }?.let { return it }
    return PaymentStore.Payment(nextId().toString(), nextId().toString(), me.id, product, key, play).also {
      if (play == null) sendCode(it)
      payments.payments += it
    }
  }
  fun v1Product(id: String?) = (payments.products + unlockProduct).firstOrNull { it.id == id }
  /** Gives the payer what [p] bought. */
  fun grant(p: PaymentStore.Payment) {
    val unlock = unlocking.remove(p.transactionId)
    val id = p.product.id
    when {
      unlock != null -> activities.unlocked += unlock
      p.product.kind == "sticker" -> listOf(stickers.bought, stickers.added).forEach { it.getOrPut(p.userId) { ConcurrentHashMap.newKeySet() } += id.toInt() }
      p.product.kind == "super_like_pack" -> superLikes.packs.first { it.slug == id }.quantity.let { n ->
        superLikes.spendable.merge(p.userId, n, Int::plus)
        superLikes.transactions += SuperLikeStore.Tx(nextId().toLong(), p.userId, "purchase", "in", n, null, null)
      }
      p.product.kind == "campaign" -> targeting.campaigns.indexOfFirst { (owner, c) -> owner == p.userId && c.id.toString() == id }.let { i ->
        targeting.campaigns[i] = targeting.campaigns[i].let { (owner, c) -> owner to c.copy(status = CAMPAIGN_PAID) }
      }
      else -> {
        val held = payments.memberships.getOrPut(p.userId) { ConcurrentHashMap() }
        val from = held[p.product.type]?.takeIf { it.isAfter(Instant.now()) } ?: Instant.now()
        held[p.product.type] = from.plus(Duration.ofDays(30L * p.product.months))
        payments.renewing.getOrPut(p.userId) { ConcurrentHashMap.newKeySet() } += p.product.type
      }
    }
  }
  /** Checks [code] against the payment; the right code before it expires pays and grants what it bought. */
  fun confirm(p: PaymentStore.Payment, code: String) {
    if (p.result != PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT) return
    p.result = when {
      Instant.now().isAfter(p.codeExpires) -> PaymentResultCode.PAYMENT_RESULT_CODE_OTP_EXPIRED
      code != p.code -> {
        p.attemptsLeft--
        if (p.attemptsLeft > 0) return
        PaymentResultCode.PAYMENT_RESULT_CODE_OTP_EXHAUSTED
      }
      else -> {
        grant(p)
        PaymentResultCode.PAYMENT_RESULT_CODE_PAID
      }
    }
  }
  fun mine(call: BackendStub.Call, transactionId: String?, orderId: String? = null): PaymentStore.Payment {
    val me = call.me()
    return payments.payments.firstOrNull {
      it.userId == me.id && ((transactionId != null && it.transactionId == transactionId) || (orderId != null && it.orderId == orderId))
    } ?: throw BackendStub.Status(404, "no such payment")
  }
  fun result(p: PaymentStore.Payment, code: PaymentResultCode = p.result, detail: String = "") = proto(PaymentResult(
    result = code, transaction_id = p.transactionId, order_id = p.orderId,
    amount = PaymentMoney((p.product.priceMinor / 100.0).toString(), p.product.currency, ByteString.EMPTY),
    expires_at_unix = p.codeExpires.epochSecond, otp_max_attempts = PaymentStore.MAX_ATTEMPTS, otp_attempts_left = p.attemptsLeft,
    detail = detail, otp_resends_left = p.resendsLeft, google_play = p.play, product_type = p.product.kind, product_id = p.product.id,
    unknownFields = ByteString.EMPTY))

  // The offers of one kind for one provider: the carrier sells each, Google Play those that its console lists.
  route("GET", "/api/v2/subscriptions/offers") { call ->
    call.me()
    val type = call.query["subscription_type"].orEmpty()
    val provider = call.query["provider"].orEmpty()
    val play = provider.equals("google_play", ignoreCase = true)
    val offers = payments.products.filter { it.type.name.equals("SUBSCRIPTION_TYPE_$type", ignoreCase = true) && (!play || it.id in PlayBilling.products) }.map {
      val price = OfferMoney(it.priceMinor, it.currency.lowercase())
      SubscriptionOffer("subscription", it.id, it.type, it.months, price, price, OfferMoney(it.priceMinor / it.months, it.currency.lowercase()),
        0, it.title, "", "", play || provider.equals("tmcell", ignoreCase = true),
        if (play) PaymentProvider.PAYMENT_PROVIDER_GOOGLE_PLAY else PaymentProvider.PAYMENT_PROVIDER_TMCELL,
        if (play) it.id else "", PlayBilling.products[it.id]?.basePlanId?.takeIf { play }.orEmpty(), ByteString.EMPTY)
    }
    proto(ListSubscriptionOffersResponse(offers))
  }

  // v2: create (sends the code, or readies Google Play's sheet), confirm with the code or Play's purchase token, resend, status.
  route("POST", "/api/v2/payments/create") { call ->
    val me = call.me()
    val request = CreatePaymentRequest.ADAPTER.decode(call.body)
    val product = product(me, request.product_type, request.product_id)
    val plan = PlayBilling.products[request.product_id]?.takeIf { request.product_type == "subscription" }
    when {
      request.provider == Provider.PROVIDER_TMCELL -> result(start(me, product, request.idempotency_key))
      request.provider == Provider.PROVIDER_GOOGLE_PLAY && plan != null -> result(start(me, product, request.idempotency_key,
        GooglePlayPurchaseContext(request.product_id, me.uuid.replace("-", ""), UUID.randomUUID().toString().replace("-", ""), plan.basePlanId,
          ByteString.EMPTY)))
      else -> proto(PaymentResult(result = PaymentResultCode.PAYMENT_RESULT_CODE_SERVICE_INACTIVE, transaction_id = "",
        order_id = "", detail = "not sold through this provider", product_type = request.product_type,
        product_id = request.product_id, unknownFields = ByteString.EMPTY))
    }
  }
  route("POST", "/api/v2/payments/confirm") { call ->
    val request = ConfirmPaymentRequest.ADAPTER.decode(call.body)
    request.google_play?.let { store ->
      val p = mine(call, null, store.order_id)
      val play = p.play ?: throw BackendStub.Status(400, "not a Google Play payment")
      PlayBilling.current.purchases[store.purchase_token]?.takeIf {
        it.productId == play.product_id && it.accountId == play.obfuscated_account_id && it.profileId == play.obfuscated_profile_id
      } ?: throw BackendStub.Status(403, "Google Play holds no such purchase")
      if (p.result == PaymentResultCode.PAYMENT_RESULT_CODE_READY) {
        grant(p)
        p.result = PaymentResultCode.PAYMENT_RESULT_CODE_PAID
      }
      return@route result(p)
    }
    val tmcell = request.tmcell ?: throw BackendStub.Status(400, "no purchase to confirm")
    val p = mine(call, tmcell.transaction_id)
    val before = p.result
    confirm(p, tmcell.otp_code)
    result(p, if (p.result == PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT && before == p.result)
      PaymentResultCode.PAYMENT_RESULT_CODE_OTP_INVALID else p.result)
  }
  route("POST", "/api/v2/payments/resend-otp") { call ->
    val p = mine(call, ResendPaymentOtpRequest.ADAPTER.decode(call.body).transaction_id)
    when {
      p.result != PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT -> result(p)
      p.resendsLeft <= 0 -> result(p, PaymentResultCode.PAYMENT_RESULT_CODE_OTP_RESEND_EXHAUSTED)
      else -> { p.resendsLeft--; sendCode(p); result(p) }
    }
  }
  // A paid purchase's membership is granted at once, so its status reads fulfilled.
  route("GET", "/api/v2/payments/status") { call ->
    val p = mine(call, call.query["transaction_id"], call.query["order_id"])
    result(p, if (p.result == PaymentResultCode.PAYMENT_RESULT_CODE_PAID) PaymentResultCode.PAYMENT_RESULT_CODE_FULFILLED else p.result)
  }

  // v1 carrier flow (JSON): create sends the code, confirm checks it, resend-otp sends a new one for the latest payment.
  fun v1Create(call: BackendStub.Call): BackendStub.Reply {
    val me = call.me()
    val body = read(call, PaymentCreateOtp::class.java)
    val p = start(me, v1Product(body.productId), "")
    return json(PaymentOtpVerification(transactionId = p.transactionId, otpRetry = 60, productType = body.productType,
      productId = body.productId))
  }
  route("POST", "/api/v1/payments/tmcell/create") { call -> v1Create(call) }
  route("POST", "/api/v1/payments/tmcell/create-product") { call -> v1Create(call) }
  fun v1Confirm(call: BackendStub.Call): BackendStub.Reply {
    val body = read(call, PaymentOtpVerification::class.java)
    val p = mine(call, body.transactionId)
    confirm(p, body.code.orEmpty())
    if (p.result != PaymentResultCode.PAYMENT_RESULT_CODE_PAID) {
      return json(mapOf("success" to false, "message" to p.result.name), if (p.result == PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT) 400 else 410)
    }
    return json(mapOf("success" to true, "status" to "paid", "message" to "success"))
  }
  route("POST", "/api/v1/payments/tmcell/confirm") { call -> v1Confirm(call) }
  // Unlocking one of my guests (by the visitor's id) or activities (by its id): the same carrier flow.
  fun unlockCreate(call: BackendStub.Call, find: (PaymentCreateOtp, Activities.Entry) -> Boolean): BackendStub.Reply {
    val me = call.me()
    val body = read(call, PaymentCreateOtp::class.java)
    val entry = activities.entries.firstOrNull { it.ownerId == me.id && find(body, it) } ?: throw BackendStub.Status(404, "nothing to unlock")
    val p = start(me, unlockProduct, "")
    unlocking[p.transactionId] = entry.id
    return json(PaymentOtpVerification(transactionId = p.transactionId, otpRetry = 60, productId = unlockProduct.id))
  }
  route("POST", "/api/v1/payments/guest-unlock/create") { call -> unlockCreate(call) { b, e -> e.type == "guests" && e.actorId == b.guestId } }
  route("POST", "/api/v1/payments/activity-unlock/create") { call -> unlockCreate(call) { b, e -> e.id == b.activityId } }
  route("POST", "/api/v1/payments/guest-unlock/confirm") { call -> v1Confirm(call) }
  route("POST", "/api/v1/payments/activity-unlock/confirm") { call -> v1Confirm(call) }
  route("GET", "/api/v1/payments/tmcell/resend-otp") { call ->
    val me = call.me()
    val p = payments.payments.lastOrNull { it.userId == me.id && it.result == PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT }
      ?: throw BackendStub.Status(404, "no payment waiting for a code")
    if (p.resendsLeft <= 0) throw BackendStub.Status(429, "no resends left")
    p.resendsLeft--
    sendCode(p)
    json(PaymentOtpVerification(transactionId = p.transactionId, otpRetry = 60, productId = p.product.id))
  }

  // The membership of one type the user holds now ("premium", "business"), not found without one; a bought one renews
  // until cancelled (a gift's doesn't).
  val dates = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(java.time.ZoneOffset.UTC)
  route("GET", "/api/v1/profile/subscription") { call ->
    val me = call.me()
    val type = call.query["type"].orEmpty()
    val until = payments.memberships[me.id].orEmpty().entries
      .firstOrNull { it.key.name.equals("SUBSCRIPTION_TYPE_$type", ignoreCase = true) && it.value.isAfter(Instant.now()) }
      ?: throw BackendStub.Status(404, "no subscription")
    val paid = payments.payments.lastOrNull { it.userId == me.id && it.product.type == until.key && it.result == PaymentResultCode.PAYMENT_RESULT_CODE_PAID }
    json(mapOf("type" to type, "startDate" to paid?.createdAt?.let(dates::format), "expireDate" to dates.format(until.value),
      "autoRenewing" to (until.key in payments.renewing[me.id].orEmpty()), "offerId" to paid?.product?.id))
  }
  route("GET", "/api/v1/profile/cancel-subscription") { call ->
    val me = call.me()
    if (payments.memberships[me.id].orEmpty().values.none { it.isAfter(Instant.now()) }) throw BackendStub.Status(404, "no subscription")
    payments.renewing.remove(me.id)
    json(mapOf("success" to true, "status" to "not renewing", "message" to "the subscription no longer renews"))
  }
  // The user's purchases and gifts bought, newest first.
  route("GET", "/api/v1/payments/transactions") { call ->
    val me = call.me()
    fun item(id: String, product: Product, category: String, paid: Boolean?, at: Instant) = mapOf("id" to id,
      "amount" to mapOf("amount" to product.priceMinor / 100f, "priceText" to "%.2f %s".format(product.priceMinor / 100.0, product.currency)),
      "productTypeTitle" to product.title, "categoryText" to category, "productIdText" to if (product.months > 0) "${product.months} mo" else product.id,
      "status" to when (paid) { true -> "TransactionStatusSuccess"; false -> "TransactionStatusFailed"; null -> "TransactionStatusPending" },
      "date" to at.epochSecond)
    val bought = payments.payments.filter { it.userId == me.id }.map { p ->
      item(p.transactionId, p.product, p.product.kind, when (p.result) {
        PaymentResultCode.PAYMENT_RESULT_CODE_PAID -> true
        PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT, PaymentResultCode.PAYMENT_RESULT_CODE_READY -> null
        else -> false
      }, p.createdAt)
    }
    val given = gifts.intents.filter { it.senderId == me.id }.map { i ->
      item(i.id, i.product, "gift", if (i.paidAt != null) true else if (i.status.value <= 2) null else false, i.createdAt)
    }
    json(mapOf("transactions" to (bought + given).sortedByDescending { it["date"] as Long }))
  }
}
