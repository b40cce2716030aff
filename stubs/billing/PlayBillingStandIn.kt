/*
 * Stand-in for Google Play Billing (the Play Store's purchase sheet and Google's record of purchases), which
 * can't be had here: the app's PreAuthGooglePlayBillingGateway (before sign-up) and, as [PlayBilling.inApp], its
 * SelfGooglePlayBillingGateway (the signed-in app's purchase screens), over in-memory subscription products and
 * purchases. It answers unpaid: the purchase sheet closes without a payment (as when the user cancels) unless
 * a test sets [PlayBilling.paid]. The backend stand-in checks the purchase tokens the app confirms against
 * [PlayBilling.purchases] of [PlayBilling.current]. [PlayBilling.install] binds a new one in the app's Koin in place
 * of BillingClient.
 */
package billing.stub

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.elvefen.authv2.data.GooglePlayBillingUpdate
import org.elvefen.authv2.data.GooglePlayFailureReason
import org.elvefen.authv2.data.GooglePlayLaunchResult
import org.elvefen.authv2.data.GooglePlayPrepareResult
import org.elvefen.authv2.data.GooglePlayPurchase
import org.elvefen.authv2.data.GooglePlayPurchaseState
import org.elvefen.authv2.data.GooglePlayQueryResult
import org.elvefen.authv2.data.PreAuthGooglePlayBillingGateway
import org.elvefen.authv2.domain.GooglePlayPurchaseContext
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogRequest
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogResult
import org.elvefen.payment.v2.data.GooglePricingPhase
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogItem
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogRequest
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogResult
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayLaunchResult
import org.elvefen.payment.v2.data.SelfGooglePlayPrepareResult
import org.elvefen.payment.v2.data.SelfGooglePlayPurchase
import org.elvefen.payment.v2.data.SelfGooglePlayPurchaseState
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.StoreProductType
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class PlayBilling : PreAuthGooglePlayBillingGateway {
  /** A subscription's base plan: its price and billing period (ISO 8601), and the product's name. */
  class Plan(val basePlanId: String, val price: String, val period: String, val title: String)
  class Purchase(val token: String, val productId: String, val accountId: String, val time: Long, val profileId: String? = null)

  /** Paid purchases by token. */
  val purchases = ConcurrentHashMap<String, Purchase>()
  /** Set only by tests: the purchase sheet then takes the payment. */
  @Volatile var paid = false

  private val prepared = ConcurrentHashMap<String, GooglePlayPurchaseContext>()
  private val mutableUpdates = MutableSharedFlow<GooglePlayBillingUpdate>(extraBufferCapacity = 8)
  override val updates = mutableUpdates.asSharedFlow()

  override suspend fun prepare(localId: String, context: GooglePlayPurchaseContext): GooglePlayPrepareResult {
    val plan = products[context.productId] ?: return GooglePlayPrepareResult.Failure(GooglePlayFailureReason.PRODUCT_UNAVAILABLE)
    if (plan.basePlanId != context.basePlanId) return GooglePlayPrepareResult.Failure(GooglePlayFailureReason.INVALID_BACKEND_CONTEXT)
    prepared[localId] = context
    return GooglePlayPrepareResult.Ready("${plan.price} / ${plan.period}")
  }

  override fun launch(activity: Activity, localId: String): GooglePlayLaunchResult {
    val context = prepared.remove(localId) ?: return GooglePlayLaunchResult.Failure(GooglePlayFailureReason.INVALID_BACKEND_CONTEXT)
    // The sheet's outcome reaches the app's listener after the launch returns, as Play's does.
    sheet(context.productId, context.obfuscatedExternalAccountId, null) { purchase ->
      mutableUpdates.tryEmit(purchase?.let { GooglePlayBillingUpdate.Purchases(listOf(it.toApp())) } ?: GooglePlayBillingUpdate.UserCancelled)
    }
    return GooglePlayLaunchResult.Launched
  }

  override suspend fun queryPurchases(): GooglePlayQueryResult = GooglePlayQueryResult.Success(purchases.values.map { it.toApp() })

  /** Play's purchase sheet, after the launch returns: a purchase of the product when [paid], else none (closed unpaid). */
  private fun sheet(productId: String, accountId: String, profileId: String?, outcome: (Purchase?) -> Unit) {
    Handler(Looper.getMainLooper()).post {
      outcome(if (!paid) null else Purchase(UUID.randomUUID().toString(), productId, accountId, System.currentTimeMillis(), profileId)
        .also { purchases[it.token] = it })
    }
  }

  private fun Purchase.toApp() =
    GooglePlayPurchase(setOf(productId), GooglePlayPurchaseState.PURCHASED, token, accountId, acknowledged = false, autoRenewing = true, purchaseTimeEpochMillis = time)

  /** The same store for the signed-in app's purchase screens; its Play Console lists no one-time products. */
  val inApp: SelfGooglePlayBillingGateway = object : SelfGooglePlayBillingGateway {
    private val prepared = ConcurrentHashMap<String, GooglePlayContext>()
    private val mutableUpdates = MutableSharedFlow<SelfGooglePlayUpdate>(extraBufferCapacity = 16)
    override val updates = mutableUpdates.asSharedFlow()

    override suspend fun prepare(localId: String, context: GooglePlayContext, productType: StoreProductType): SelfGooglePlayPrepareResult {
      val plan = products[context.productId]?.takeIf { productType == StoreProductType.SUBSCRIPTION }
        ?: return SelfGooglePlayPrepareResult.Failure(SelfGooglePlayFailure.PRODUCT_UNAVAILABLE)
      if (context.basePlanId != null && plan.basePlanId != context.basePlanId) {
        return SelfGooglePlayPrepareResult.Failure(SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT)
      }
      prepared[localId] = context
      return SelfGooglePlayPrepareResult.Ready("${plan.price} / ${plan.period}")
    }

    override fun launch(activity: Activity, localId: String): SelfGooglePlayLaunchResult {
      val context = prepared.remove(localId) ?: return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT)
      sheet(context.productId, context.obfuscatedAccountId, context.obfuscatedProfileId) { purchase ->
        mutableUpdates.tryEmit(purchase?.let { SelfGooglePlayUpdate.Purchases(listOf(it.toSelf())) } ?: SelfGooglePlayUpdate.UserCancelled(localId))
      }
      return SelfGooglePlayLaunchResult.Launched
    }

    override suspend fun queryPurchases(): SelfGooglePlayQueryResult = SelfGooglePlayQueryResult.Success(purchases.values.map { it.toSelf() })

    override suspend fun loadSubscriptionCatalog(requests: List<GoogleSubscriptionCatalogRequest>): GoogleSubscriptionCatalogResult =
      GoogleSubscriptionCatalogResult.Success(requests.mapNotNull { request ->
        products[request.providerProductId]?.takeIf { request.basePlanId == null || it.basePlanId == request.basePlanId }?.let {
          GoogleSubscriptionCatalogItem(request.ownerProductId, it.title, "", listOf(GooglePricingPhase(it.price, it.period, INFINITE_RECURRING, 0)))
        }
      })

    override suspend fun loadOneTimeCatalog(requests: List<GoogleOneTimeCatalogRequest>): GoogleOneTimeCatalogResult =
      GoogleOneTimeCatalogResult.Success(emptyList())

    private fun Purchase.toSelf() = SelfGooglePlayPurchase(setOf(productId), SelfGooglePlayPurchaseState.PURCHASED, token, accountId,
      profileId, acknowledged = false, autoRenewing = true, purchaseTimeEpochMillis = time)
  }

  companion object {
    /** The subscriptions on sale, by product id, as the Play Console lists them. */
    val products = mapOf("premium_1m" to Plan("monthly", "$4.99", "P1M", "Premium"))
    /** Play's recurrence mode of a plan that renews until cancelled. */
    private const val INFINITE_RECURRING = 1
    /** The stand-in the app uses now. */
    @Volatile var current = PlayBilling()
      private set

    /**
     * A new stand-in, unpaid and with no purchases, bound in the app's Koin (call once the Application runs). The app
     * makes its payment coordinators as it starts, with the store bound then: its Koin starts anew with this one bound,
     * and the coordinators are made again, as at a start of the app.
     */
    fun install(): PlayBilling = PlayBilling().also { play ->
      current = play
      val app = GlobalContext.get().get<Application>()
      stopKoin()
      org.elvefen.init(app)
      loadKoinModules(module {
        single<PreAuthGooglePlayBillingGateway> { play }
        single<SelfGooglePlayBillingGateway> { play.inApp }
      })
      org.elvefen.initializePaymentsV2Recovery()
    }
  }
}
