/*
 * Stand-in backend (see BackendStub): the sticker store. The catalogue is what a test puts in [StickerStore.packs];
 * each user's added packs are kept here. A paid pack is added only once bought (bought packs are what a test puts
 * in [StickerStore.bought], or what the buyer paid by carrier code: create texts the code, confirm with it buys
 * and adds the pack; the v2 payments of PaymentsRoutes do the same), a premium pack only by a user who holds Premium.
 * Each sticker's image is served at its own address, as a placeholder: a square of one colour (a PNG).
 */
package backend.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.request.models.StickerAccessStatus
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.request.models.StickerPrice

/** [baseUrl] is the stand-in's, which serves the stickers' images. */
class StickerStore(private val baseUrl: String) {
  val packs: MutableList<StickerPack> = CopyOnWriteArrayList()
  val added = ConcurrentHashMap<Int, MutableSet<Int>>()
  val bought = ConcurrentHashMap<Int, MutableSet<Int>>()
  class Purchase(val userId: Int, val packId: Int, val code: String)
  val purchases = ConcurrentHashMap<String, Purchase>()

  /** A pack of [type] ("Free", "Paid", "Premium") with [count] stickers, put in the catalogue; a paid one costs [price] TMT. */
  fun addPack(id: Int, name: String, type: String, count: Int = 2, tags: List<String> = emptyList(), price: Float = 10f): StickerPack {
    val stickers = (1..count).map { StickerItem(id * 100 + it, "$baseUrl/stickers/$name/$it.png", "🙂", "webp", name) }
    return StickerPack(id, name, name.replaceFirstChar { it.uppercase() }, type, stickers.first(),
      StickerPrice("TMT", price).takeIf { type == "Paid" }, stickers, tags, null)
      .also { packs += it }
  }
}

val BackendStub.stickers: StickerStore get() = state(StickerStore::class.java) { StickerStore(baseUrl) }

/** A PNG of a [size]-pixel square of one colour ([rgb]). */
private fun solidPng(rgb: Int, size: Int = 64): ByteArray {
  fun DataOutputStream.chunk(type: String, data: ByteArray) {
    writeInt(data.size)
    write(type.toByteArray() + data)
    writeInt(CRC32().apply { update(type.toByteArray() + data) }.value.toInt())
  }
  val row = ByteArray(1 + size * 3) { i -> if (i == 0) 0 else (rgb shr 8 * (2 - (i - 1) % 3)).toByte() } // filter 0, then RGB
  val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(size) { z.write(row) } } }.toByteArray()
  val header = ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).array() // 8-bit RGB
  return ByteArrayOutputStream().also { out -> DataOutputStream(out).run {
    write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", header)
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
  } }.toByteArray()
}

internal fun BackendStub.stickerRoutes() {
  val s = stickers
  fun added(u: BackendStub.User) = s.added.getOrPut(u.id) { ConcurrentHashMap.newKeySet() }
  fun view(p: StickerPack, u: BackendStub.User) = p.copy(accessStatus =
    (if (p.id in added(u)) StickerAccessStatus.ACTIVE else StickerAccessStatus.INACTIVE).value)
  fun packs(call: BackendStub.Call, all: List<StickerPack>): BackendStub.Reply {
    val me = call.me()
    val (items, next) = page(all, call.query["cursor"]?.takeIf { it != "0" }, call.query["limit"]?.toIntOrNull() ?: 10) { it.id.toString() }
    return json(mapOf("packs" to items.map { view(it, me) }, "cursor" to next))
  }
  fun pack(call: BackendStub.Call, match: (StickerPack) -> Boolean) =
    json(mapOf("pack" to view(s.packs.firstOrNull(match) ?: throw BackendStub.Status(404, "no such pack"), call.me())))

  route("GET", "/api/v1/stickers/banners") { call -> call.me(); json(mapOf("banners" to emptyList<Any>())) }
  route("GET", "/api/v1/stickers/pack/by_id/{}") { call -> pack(call) { it.id == call.params[0].toInt() } }
  route("GET", "/api/v1/stickers/pack/by_name/{}") { call -> pack(call) { it.name == call.params[0] } }
  route("GET", "/api/v1/stickers/my_packs") { call -> packs(call, s.packs.filter { it.id in added(call.me()) }) }
  route("GET", "/api/v1/stickers/popular_packs") { call ->
    packs(call, s.packs.sortedByDescending { p -> s.added.values.count { p.id in it } })
  }
  route("GET", "/api/v1/stickers/packs_by_type") { call ->
    val type = call.query["packType"]
    val search = call.query["searchInput"]?.lowercase()
    packs(call, s.packs.filter { p ->
      (type == null || p.packType.equals(type, ignoreCase = true)) &&
        (search == null || listOfNotNull(p.name, p.title).plus(p.metaTags.orEmpty()).any { search in it.lowercase() })
    })
  }
  route("POST", "/api/v1/stickers/pack/user/{}") { call ->
    val me = call.me()
    val p = s.packs.firstOrNull { it.id == call.params[0].toInt() } ?: throw BackendStub.Status(404, "no such pack")
    if (p.packType == "Paid" && p.id !in s.bought[me.id].orEmpty()) throw BackendStub.Status(402, "pack not bought")
    if (p.packType == "Premium" && "PREMIUM" !in membershipsOf(me)) throw BackendStub.Status(403, "premium pack")
    added(me) += p.id
    json(true)
  }
  route("POST", "/api/v1/stickers/create") { call ->
    val me = call.me()
    val body = read(call, PaymentCreateOtp::class.java)
    val p = s.packs.firstOrNull { it.id == body.packId && it.packType == "Paid" } ?: throw BackendStub.Status(404, "no such paid pack")
    val purchase = StickerStore.Purchase(me.id, p.id, (10000 + java.security.SecureRandom().nextInt(90000)).toString())
    val id = nextId().toString()
    s.purchases[id] = purchase
    payments.sentCodes.getOrPut(me.phone) { CopyOnWriteArrayList() } += purchase.code
    json(PaymentOtpVerification(transactionId = id, otpRetry = 60))
  }
  route("POST", "/api/v1/stickers/confirm") { call ->
    val me = call.me()
    val body = read(call, PaymentOtpVerification::class.java)
    val purchase = s.purchases[body.transactionId]?.takeIf { it.userId == me.id } ?: throw BackendStub.Status(404, "no such payment")
    if (body.code != purchase.code) throw BackendStub.Status(400, "wrong code")
    s.purchases.remove(body.transactionId)
    s.bought.getOrPut(me.id) { ConcurrentHashMap.newKeySet() } += purchase.packId
    added(me) += purchase.packId
    json(mapOf("success" to true, "status" to "paid", "message" to "success"))
  }
  // The legacy sticker screen: each pack is a category; pages are numbered from 0.
  fun legacy(st: StickerItem) = mapOf("id" to st.id, "url" to st.url, "emoji" to st.emoji)
  route("GET", "/api/v1/stickers/with_category") { call ->
    call.me()
    json(mapOf("success" to true, "data" to s.packs.map { p -> mapOf("category_id" to p.id, "title" to p.title,
      "stickers" to p.stickers.orEmpty().map(::legacy)) }))
  }
  route("GET", "/api/v1/stickers/by_category/{}") { call ->
    call.me()
    val p = s.packs.firstOrNull { it.id == call.params[0].toInt() } ?: throw BackendStub.Status(404, "no such category")
    val limit = call.query["limit"]?.toIntOrNull() ?: 20
    val page = call.query["page"]?.toIntOrNull() ?: 0
    json(mapOf("success" to true, "data" to p.stickers.orEmpty().drop(page * limit).take(limit).map(::legacy)))
  }
  route("DELETE", "/api/v1/stickers/pack/user/{}") { call -> json(added(call.me()).remove(call.params[0].toInt())) }
  // A sticker's image, a colour of its own.
  route("GET", "/stickers/{}/{}") { call ->
    val st = s.packs.flatMap { it.stickers.orEmpty() }.firstOrNull { it.url == baseUrl + call.exchange.requestURI.rawPath }
      ?: throw BackendStub.Status(404, "no such sticker")
    BackendStub.Reply(200, "image/png", solidPng(st.id * 0x9E3779B1.toInt() ushr 8))
  }
}
