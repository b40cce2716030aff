/* Stand-in backend (see BackendStub): ad targeting (audiences, budget rules, campaigns) and the campaign statistics page. */
package backend.stub

import clientapi.posts.v1.TargetActionType
import clientapi.posts.v1.TargetAd
import clientapi.posts.v1.TargetAdsConfig
import clientapi.posts.v1.TargetAdsResponse
import clientapi.posts.v1.TargetCampaignStatus
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.elvefen.request.models.Audience
import org.elvefen.request.models.Budget
import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.request.models.Campaigns
import org.elvefen.request.models.Country
import org.elvefen.request.models.CreateAudience
import org.elvefen.request.models.CreateCampaign
import org.elvefen.request.models.Duration
import org.elvefen.request.models.Prices
import org.elvefen.request.models.Region

/** Each user's audiences and campaigns; a new campaign waits for moderation (status 2). */
class Targeting {
  val audiences = ConcurrentHashMap<Int, Audience>()
  val campaigns: MutableList<Pair<Int, Campaigns>> = CopyOnWriteArrayList()
  /** Campaign id → the promoted post's id. */
  val postOf = ConcurrentHashMap<Long, String>()
  /** Impressions and clicks: (kind, campaign id, viewer id). */
  val interactions: MutableList<Triple<String, Long, Int>> = CopyOnWriteArrayList()
  val countries = listOf(Country(1, "Turkmenistan", code = "TM", regions = arrayListOf(Region(1, "Ahal", "AH"), Region(2, "Mary", "MR"))),
    Country(2, "Türkiye", code = "TR", regions = arrayListOf(Region(3, "Ankara", "AN"))))
  val configs = BudgetConfigsResponse(Budget(10f, 50f, 1000f), Duration(1f, 7f, 30f), 1.2f)
}

val BackendStub.targeting: Targeting get() = state(Targeting::class.java) { Targeting() }

/**
 * The status of the latest campaign of [post] as its owner [viewer] sees it on the post (others see none): paid counts as
 * promoted, as the campaigns list shows the two alike; a rejected, ended or cancelled campaign leaves the post free to promote.
 */
internal fun BackendStub.targetStatus(post: StoredPost, viewer: BackendStub.User): TargetCampaignStatus? =
  when (targeting.campaigns.lastOrNull { (owner, c) -> owner == viewer.id && targeting.postOf[c.id] == post.id }?.second?.status) {
    2 -> TargetCampaignStatus.TARGET_CAMPAIGN_STATUS_UNDER_REVIEW
    3, 5 -> TargetCampaignStatus.TARGET_CAMPAIGN_STATUS_UNPAID
    4, 6 -> TargetCampaignStatus.TARGET_CAMPAIGN_STATUS_BEING_PROMOTED
    else -> null
  }

internal fun BackendStub.targetingRoutes() {
  fun mine(call: BackendStub.Call) = targeting.audiences.values.filter { it.userId == call.me().id }.sortedBy { it.id }
  fun audience(call: BackendStub.Call, id: Int?) =
    targeting.audiences[id]?.takeIf { it.userId == call.me().id } ?: throw BackendStub.Status(404, "no audience $id")
  fun named(a: Audience) = a.copy(countryNames = targeting.countries.filter { it.code in a.countryCodes.orEmpty() }.mapNotNull { it.name },
    regionNames = targeting.countries.flatMap { it.regions.orEmpty() }.filter { r -> a.regionCodes.orEmpty().values.any { r.code in it } }.mapNotNull { it.name })
  route("GET", "/api/v1/targeting/locations") { json(mapOf("countries" to targeting.countries)) }
  route("GET", "/api/v1/targeting/configs") { call -> call.me(); json(targeting.configs) }
  route("GET", "/api/v1/targeting/has_audience") { call -> json(mine(call).isNotEmpty()) }
  route("POST", "/api/v1/targeting/create_audience") { call ->
    val p = read(call, CreateAudience::class.java)
    if (p.title.isBlank() || p.countryCodes.isNullOrEmpty()) throw BackendStub.Status(422, "title and countries are required")
    val id = nextId()
    targeting.audiences[id] = named(Audience(id, call.me().id, p.title, countryCodes = p.countryCodes, regionCodes = p.regionCodes,
      createdAt = Instant.now().toString()))
    json(mapOf("id" to id))
  }
  route("POST", "/api/v1/targeting/edit_audience") { call ->
    val p = read(call, Audience::class.java)
    val old = audience(call, p.id)
    targeting.audiences[old.id!!] = named(old.copy(title = p.title ?: old.title, countryCodes = p.countryCodes ?: old.countryCodes,
      regionCodes = p.regionCodes ?: old.regionCodes))
    json(mapOf("success" to true))
  }
  route("DELETE", "/api/v1/targeting/delete_audience/{}") { call ->
    targeting.audiences.remove(audience(call, call.params[0].toIntOrNull()).id)
    json(mapOf("success" to true))
  }
  route("GET", "/api/v1/targeting/get_one_audience/{}") { call -> json(mapOf("audience" to audience(call, call.params[0].toIntOrNull()))) }
  // Pages by id: the cursor is the last id given.
  route("GET", "/api/v1/targeting/get_user_audiences") { call ->
    val from = call.query["cursor"]?.toIntOrNull() ?: 0
    json(mapOf("audiences" to mine(call).filter { it.id!! > from }.take(call.query["limit"]?.toIntOrNull() ?: 10)))
  }
  route("POST", "/api/v1/targeting/create_campaign") { call ->
    val me = call.me()
    val p = read(call, CreateCampaign::class.java)
    val audience = audience(call, p.audienceId)
    val c = targeting.configs
    if (p.budget < c.dailyBudget!!.min!! || p.budget > c.dailyBudget!!.max!! || p.duration < c.duration!!.min!! || p.duration > c.duration!!.max!!)
      throw BackendStub.Status(422, "budget or duration out of range")
    val post = post(p.postId.toString())
    if (post.authorId != me.id) throw BackendStub.Status(403, "not your post")
    val id = nextId().toLong()
    targeting.postOf[id] = post.id
    targeting.campaigns += me.id to Campaigns(id, null, audience.countryCodes?.toList(), audience.regionCodes?.values?.flatten(),
      p.type, p.url, Instant.now().toString(), 2, audience.id, Prices(p.budget * p.duration, p.budget), p.duration, audience.title)
    json(mapOf("success" to true))
  }
  route("GET", "/api/v1/targeting/campaigns") { call ->
    val me = call.me()
    val from = call.query["cursor"]?.toLongOrNull() ?: 0
    json(mapOf("campaigns" to targeting.campaigns.filter { it.first == me.id && it.second.id!! > from }.map { it.second }
      .take(call.query["limit"]?.toIntOrNull() ?: 10)))
  }
  // The campaigns being promoted (status 6) to others, each with a fresh event id.
  route("GET", "/api/v2/targeting/ads") { call ->
    val me = call.me()
    val ads = targeting.campaigns.filter { (owner, c) -> owner != me.id && c.status == 6 }
      .take(call.query["limit"]?.toIntOrNull() ?: 5).map { (_, c) ->
        toProto(post(targeting.postOf.getValue(c.id!!)), me, TargetAd(c.id.toString(), java.util.UUID.randomUUID().toString(),
          TargetActionType.fromValue(c.type ?: 0) ?: TargetActionType.TARGET_ACTION_TYPE_UNSPECIFIED, c.url, emptyList(), okio.ByteString.EMPTY))
      }
    proto(TargetAdsResponse(ads, TargetAdsConfig(60_000, 3, 0, 0, okio.ByteString.EMPTY), okio.ByteString.EMPTY))
  }
  for (kind in listOf("impression", "click")) route("POST", "/api/v1/targeting/ad_interaction/$kind") { call ->
    val p = read(call, org.elvefen.request.models.TargetAnalyticRequest::class.java)
    targeting.interactions += Triple(kind, p.campaignId, call.me().id)
    json(mapOf("success" to true))
  }
  // The statistics page: the token, campaign id, language and theme come as request headers.
  route("GET", "/webstats") { call ->
    val me = users[tokens[call.exchange.requestHeaders.getFirst("Authorization")]] ?: throw BackendStub.Status(401, "no valid token")
    val id = call.exchange.requestHeaders.getFirst("campaignId")?.toLongOrNull()
    val campaign = targeting.campaigns.firstOrNull { it.first == me.id && it.second.id == id }?.second ?: throw BackendStub.Status(404, "no campaign $id")
    BackendStub.Reply(200, "text/html", "<html><body><h1>${campaign.audienceTitle}</h1><p>${campaign.prices?.totalBudget}</p></body></html>".toByteArray())
  }
}
