/*
 * Stand-in backend (see BackendStub): premium gifts. A purchase intent paid by carrier (TMCELL) is paid when the
 * sender confirms the code texted to their phone ([PaymentStore.sentCodes]); the receiver then holds the gift and
 * activates it for the membership. Store purchases can't be verified here and stay unpaid.
 */
package backend.stub

import clientapi.gifts.v1.ConfirmPurchaseIntentRequest
import clientapi.gifts.v1.ConfirmPurchaseIntentResponse
import clientapi.gifts.v1.CreatePurchaseIntentRequest
import clientapi.gifts.v1.CreatePurchaseIntentResponse
import clientapi.gifts.v1.GetPurchaseIntentResponse
import clientapi.gifts.v1.GiftProductType
import clientapi.gifts.v1.Money
import clientapi.gifts.v1.PurchaseContext
import clientapi.gifts.v1.PurchaseError
import clientapi.gifts.v1.PurchaseErrorCode
import clientapi.gifts.v1.PurchaseIntent
import clientapi.gifts.v1.PurchaseIntentStatus
import clientapi.gifts.v1.SenderVisibility
import clientapi.gifts.v1.TmcellPurchaseContext
import clientapi.subscriptions.v1.SubscriptionType
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.GiftPrivacySettings

class GiftStore {
  class Intent(val id: String, val senderId: Int, val request: CreatePurchaseIntentRequest, val product: Product, val createdAt: Instant) {
    @Volatile var status = PurchaseIntentStatus.PURCHASE_INTENT_STATUS_AWAITING_PAYMENT
    @Volatile var code = ""
    @Volatile var attemptsLeft = PaymentStore.MAX_ATTEMPTS
    @Volatile var paidAt: Instant? = null
  }
  /** A gift held by [receiverId]; status 1 active, 2 used; visibility 1 public, 2 shadowed, 3 hidden. */
  class Gift(val id: Int, val intent: Intent, val receiverId: Int) {
    @Volatile var status = 1
    @Volatile var visibility = 1
    @Volatile var hidden = false
  }
  val intents: MutableList<Intent> = CopyOnWriteArrayList()
  val gifts: MutableList<Gift> = CopyOnWriteArrayList()
}

val BackendStub.gifts: GiftStore get() = state(GiftStore::class.java) { GiftStore() }

private val appTime = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(java.time.ZoneOffset.UTC)

/** [at] in UTC with six fraction digits, as the app parses the server's times. */
internal fun micros(at: Instant): String = appTime.format(at)

private val codes = SecureRandom()

internal fun BackendStub.giftRoutes() {
  fun intentProto(i: GiftStore.Intent) = PurchaseIntent(i.id, i.request.receiver_user_id, i.request.congratulation_message,
    i.request.sender_visibility, i.request.gift_style_id, i.status, i.createdAt.epochSecond, Instant.now().epochSecond,
    i.paidAt?.epochSecond ?: 0, i.paidAt?.epochSecond ?: 0, i.request.product_type, i.product.id, ByteString.EMPTY)
  fun context(i: GiftStore.Intent) = PurchaseContext(tmcell = TmcellPurchaseContext(i.id,
    Money((i.product.priceMinor / 100.0).toString(), i.product.currency, ByteString.EMPTY),
    i.createdAt.plus(PaymentStore.CODE_LIFETIME).epochSecond, PaymentStore.MAX_ATTEMPTS, ByteString.EMPTY))
  fun mine(call: BackendStub.Call, id: String) =
    gifts.intents.firstOrNull { it.id == id && it.senderId == call.me().id } ?: throw BackendStub.Status(404, "no intent $id")

  route("POST", "/api/v2/gifts/purchase-intents") { call ->
    val me = call.me()
    val r = CreatePurchaseIntentRequest.ADAPTER.decode(call.body)
    fun refuse(code: PurchaseErrorCode) = proto(CreatePurchaseIntentResponse(null, null, PurchaseError(code), ByteString.EMPTY))
    val receiver = users[r.receiver_user_id.toInt()]?.takeIf { it.id != me.id }
      ?: return@route refuse(PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_RECEIVER)
    if (blocks.between(me.id, receiver.id)) return@route refuse(PurchaseErrorCode.PURCHASE_ERROR_CODE_BLOCKED)
    val product = payments.products.firstOrNull { it.id == r.product_id && it.type == SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM }
      ?.takeIf { r.product_type == GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM }
      ?: return@route refuse(PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_PRODUCT)
    if (r.tmcell == null) return@route refuse(PurchaseErrorCode.PURCHASE_ERROR_CODE_PROVIDER_UNAVAILABLE)
    val i = gifts.intents.firstOrNull { it.senderId == me.id && r.idempotency_key.isNotEmpty() && it.request.idempotency_key == r.idempotency_key }
      ?: GiftStore.Intent(nextId().toString(), me.id, r, product, Instant.now()).also {
        it.code = (10000 + codes.nextInt(90000)).toString()
        payments.sentCodes.getOrPut(me.phone) { CopyOnWriteArrayList() } += it.code
        gifts.intents += it
      }
    proto(CreatePurchaseIntentResponse(intentProto(i), context(i), null, ByteString.EMPTY))
  }
  route("GET", "/api/v2/gifts/purchase-intents/{}") { call ->
    val i = mine(call, call.params[0])
    proto(GetPurchaseIntentResponse(intentProto(i), context(i), null, ByteString.EMPTY))
  }
  // The right code before it expires pays the intent and hands the gift to the receiver.
  route("POST", "/api/v2/gifts/purchase-intents/{}/confirm") { call ->
    val i = mine(call, call.params[0])
    val code = ConfirmPurchaseIntentRequest.ADAPTER.decode(call.body).tmcell?.otp_code
    val error = synchronized(i) {
      when {
        i.status != PurchaseIntentStatus.PURCHASE_INTENT_STATUS_AWAITING_PAYMENT -> null
        code == null -> PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_PROOF
        Instant.now().isAfter(i.createdAt.plus(PaymentStore.CODE_LIFETIME)) ->
          PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_EXPIRED.also { i.status = PurchaseIntentStatus.PURCHASE_INTENT_STATUS_EXPIRED }
        code != i.code -> if (--i.attemptsLeft > 0) PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_INVALID
          else PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_EXHAUSTED.also { i.status = PurchaseIntentStatus.PURCHASE_INTENT_STATUS_FAILED }
        else -> {
          i.paidAt = Instant.now()
          i.status = PurchaseIntentStatus.PURCHASE_INTENT_STATUS_READY_TO_ACTIVATE
          gifts.gifts += GiftStore.Gift(nextId(), i, i.request.receiver_user_id.toInt())
          null
        }
      }
    }
    proto(ConfirmPurchaseIntentResponse(intentProto(i), i.attemptsLeft, error?.let { PurchaseError(it) }, ByteString.EMPTY))
  }

  fun giftJson(g: GiftStore.Gift, viewer: BackendStub.User): Map<String, Any?> {
    val anonymous = g.intent.request.sender_visibility == SenderVisibility.SENDER_VISIBILITY_ANONYMOUS
    val giver = users.getValue(g.intent.senderId).takeIf { !anonymous || viewer.id == it.id }
    return mapOf("id" to g.id, "title" to g.intent.product.title, "giverUser" to giver?.let { userModel(it, viewer) },
      "receiverUser" to userModel(users.getValue(g.receiverId), viewer), "text" to g.intent.request.congratulation_message,
      "status" to g.status, "productType" to 1, "transactionStatus" to 4, "visibility" to g.visibility,
      "isAnonymous" to anonymous, "isHidden" to g.hidden, "icon" to null, "createdAt" to g.intent.paidAt?.let(::micros))
  }
  fun list(call: BackendStub.Call, receiverId: Int): BackendStub.Reply {
    val me = call.me()
    val shown = receiverId == me.id || privacyOf(receiverId)["gifts_visibility"]?.asInt != 0
    val all = gifts.gifts.filter { it.receiverId == receiverId && shown && (receiverId == me.id || it.visibility != 3) }.sortedByDescending { it.id }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
    return json(mapOf("gifts" to items.map { giftJson(it, me) }, "cursor" to next.ifEmpty { null }))
  }
  route("GET", "/api/v1/gifts") { call -> list(call, call.me().id) }
  // The v1 catalog of one kind of offer; the gift sheet asks for "premium-gift": the Premium products, as a gift.
  route("GET", "/api/v1/subscriptions/offers") { call ->
    call.me()
    val type = call.query["type"].orEmpty()
    fun price(minor: Long, currency: String) = mapOf("amount" to minor / 100f, "priceText" to "%.2f %s".format(minor / 100.0, currency))
    val offers = payments.products.filter { it.type.name.equals("SUBSCRIPTION_TYPE_" + type.removeSuffix("-gift"), ignoreCase = true) }.map {
      mapOf("id" to it.id, "type" to type, "title" to it.title, "description" to "", "totalPrice" to price(it.priceMinor, it.currency),
        "monthlyPrice" to price(it.priceMinor / it.months, it.currency), "storePriceTierId" to it.id)
    }
    json(mapOf("id" to type, "title" to offers.firstOrNull()?.get("title"), "offers" to offers))
  }
  route("GET", "/api/v1/gifts/user") { call -> list(call, call.query["userId"]?.toIntOrNull() ?: throw BackendStub.Status(400, "no userId")) }
  fun received(call: BackendStub.Call, id: Int?) =
    gifts.gifts.firstOrNull { it.id == id && it.receiverId == call.me().id } ?: throw BackendStub.Status(404, "no gift $id")
  // Activating a premium gift adds its months to the receiver's premium.
  route("POST", "/api/v1/gifts/activate/{}") { call ->
    val g = received(call, call.params[0].toIntOrNull())
    if (g.status != 1) throw BackendStub.Status(409, "gift already used")
    g.status = 2
    val held = payments.memberships.getOrPut(g.receiverId) { ConcurrentHashMap() }
    val from = held[SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM]?.takeIf { it.isAfter(Instant.now()) } ?: Instant.now()
    held[SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM] = from.plus(Duration.ofDays(30L * g.intent.product.months))
    json(mapOf("success" to true))
  }
  route("PATCH", "/api/v1/gifts/visibility") { call ->
    val body = read(call, GiftPrivacySettings::class.java)
    received(call, body.giftId).visibility = body.visibility?.takeIf { it in 1..3 } ?: throw BackendStub.Status(400, "bad visibility")
    json(mapOf("success" to true))
  }
  route("PATCH", "/api/v1/gifts/hidden_status") { call ->
    val body = read(call, GiftPrivacySettings::class.java)
    received(call, body.giftId).hidden = body.isHidden == true
    json(mapOf("success" to true))
  }
}
