/* Stand-in backend (see BackendStub): business profiles (category, contacts with OTP, social links, address, work time) and the business-account lists. */
package backend.stub

import clientapi.business.v1.BusinessAccount
import clientapi.business.v1.ListBusinessAccountsResponse
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.request.models.Address
import org.elvefen.request.models.Category
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.SelectBusinessCategory
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.WeekDay
import org.elvefen.request.models.WorkSchedule

/** Each user's business profile; a user with a category is a business account listed under it. */
class Business {
  class Profile {
    @Volatile var categoryId: Int? = null
    val contacts = ConcurrentHashMap<String, String>()
    /** Codes sent to phones not yet confirmed (the stand-in delivers none). */
    val pendingOtps = ConcurrentHashMap<String, String>()
    @Volatile var socials: SocialContacts? = null
    @Volatile var address: Address? = null
    @Volatile var workTime = "inactive"
    @Volatile var timezone: TimeZone? = null
    val days = ConcurrentHashMap<String, WeekDay>()
  }
  val categories = listOf(Category(1, "Shops"), Category(2, "Beauty"), Category(3, "Food"))
  val timezones = listOf(TimeZone(name = "Asia/Ashgabat", offset = "+05:00"), TimeZone(name = "Europe/Istanbul", offset = "+03:00"))
  val profiles = ConcurrentHashMap<Int, Profile>()
}

val BackendStub.business: Business get() = state(Business::class.java) { Business() }

internal fun BackendStub.businessRoutes() {
  fun profile(call: BackendStub.Call) = business.profiles.getOrPut(call.me().id) { Business.Profile() }
  fun ok(message: String = "ok") = json(mapOf("success" to true, "status" to "ok", "message" to message))
  fun data(p: Business.Profile?) = mapOf("address" to p?.address, "user_social_medias" to p?.socials,
    "contacts" to p?.contacts?.keys?.sorted()?.map { Contacts(it, null) },
    "work_schedule" to p?.let { WorkSchedule(it.workTime, it.timezone, it.days.values.sortedBy { d -> d.day }) })
  route("GET", "/api/v1/categories/business") { call -> call.me(); json(mapOf("categories" to business.categories)) }
  route("PATCH", "/api/v1/profile/business/category") { call ->
    val id = read(call, SelectBusinessCategory::class.java).businessCategoryId
    if (business.categories.none { it.id == id }) throw BackendStub.Status(404, "no category $id")
    profile(call).categoryId = id
    json(mapOf("token" to null))
  }
  route("GET", "/api/v1/profile/business-data") { call -> json(data(profile(call))) }
  route("GET", "/api/v1/users/profile/business-data/{}") { call -> call.me(); json(data(business.profiles[call.params[0].toIntOrNull()])) }
  // A phone joins the contacts once the code sent to it is confirmed; the answer to a send is the wait before another.
  route("POST", "/api/v1/profile/contacts/send_otp") { call ->
    val phone = read(call, Contacts::class.java).phone ?: throw BackendStub.Status(400, "no phone")
    profile(call).pendingOtps[phone] = (100000..999999).random().toString()
    ok("60")
  }
  route("POST", "/api/v1/profile/contacts/confirm_otp") { call ->
    val c = read(call, Contacts::class.java)
    val p = profile(call)
    if (c.phone == null || p.pendingOtps[c.phone] != c.code) throw BackendStub.Status(400, "wrong code")
    p.pendingOtps.remove(c.phone)
    p.contacts[c.phone!!] = c.phone!!
    ok()
  }
  route("DELETE", "/api/v1/profile/contacts") { call ->
    profile(call).contacts.remove(read(call, Contacts::class.java).phone) ?: throw BackendStub.Status(404, "no such contact")
    ok()
  }
  route("PUT", "/api/v1/profile/social-medias") { call -> profile(call).socials = read(call, SocialContacts::class.java); ok() }
  route("PUT", "/api/v1/profile/address") { call -> profile(call).address = read(call, Address::class.java); ok() }
  route("GET", "/api/v1/profile/work-time/time-zone") { call -> call.me(); json(mapOf("timezones" to business.timezones)) }
  route("PUT", "/api/v1/profile/work-time/time-zone") { call ->
    val name = read(call, TimeZone::class.java).name
    profile(call).timezone = business.timezones.firstOrNull { it.name == name } ?: throw BackendStub.Status(404, "no time zone $name")
    ok()
  }
  // With no day the status is the whole schedule's; with a day, that day's (its slots kept).
  route("PUT", "/api/v1/profile/work-time/status") { call ->
    val w = read(call, WeekDay::class.java)
    val p = profile(call)
    if (w.day == null) p.workTime = w.status ?: p.workTime
    else p.days[w.day!!] = WeekDay(w.status, w.day, p.days[w.day]?.slots)
    ok()
  }
  route("PUT", "/api/v1/profile/work-time") { call ->
    val w = read(call, WeekDay::class.java)
    profile(call).days[w.day ?: throw BackendStub.Status(400, "no day")] = w
    ok()
  }
  fun inCategory(id: Int?) = business.profiles.filter { (user, p) -> p.categoryId != null && (id == null || p.categoryId == id) && users[user] != null }
    .keys.sorted().map { users.getValue(it) }
  // Categories with a few of their accounts; the cursor is the index of the next category.
  route("GET", "/api/v1/users/business/categories_accounts") { call ->
    val me = call.me()
    val from = call.query["cursor"]?.substringBefore('_')?.toIntOrNull() ?: 0
    val page = business.categories.drop(from).take(call.query["limit"]?.toIntOrNull() ?: 3)
    val next = from + page.size
    json(mapOf("categories" to page.map { c -> mapOf("id" to c.id, "name" to c.name, "accounts" to inCategory(c.id).map { userModel(it, me) }) },
      "pagination" to if (next < business.categories.size) mapOf("cursor" to "${next}_0") else null))
  }
  // Business accounts (of one category, or all), by offset.
  route("GET", "/api/v2/business/accounts") { call ->
    val me = call.me()
    val all = inCategory(call.query["category_id"]?.toIntOrNull())
    val from = call.query["cursor"]?.toIntOrNull() ?: 0
    val page = all.drop(from).take(call.query["limit"]?.toIntOrNull() ?: 10)
    val more = from + page.size < all.size
    proto(ListBusinessAccountsResponse(next_cursor = if (more) "${from + page.size}" else "", has_more = more,
      accounts = page.map { BusinessAccount(account = userProto(it, me), category_id = business.profiles.getValue(it.id).categoryId.toString()) }))
  }
}
