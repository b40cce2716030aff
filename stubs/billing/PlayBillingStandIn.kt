/*
 * Stand-in for Google Play Billing (the Play Store's purchase sheet and Google's record of purchases), which
 * can't be had here: the app's PreAuthGooglePlayBillingGateway over in-memory subscription products and
 * purchases. It answers unpaid: the purchase sheet closes without a payment (as when the user cancels) unless
 * a test sets [PlayBilling.paid]. The backend stand-in checks the purchase tokens the app confirms against
 * [PlayBilling.purchases] of [PlayBilling.current]. [PlayBilling.install] binds a new one in the app's Koin in place
 * of BillingClient.
 */
package billing.stub

import android.app.Activity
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
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

class PlayBilling : PreAuthGooglePlayBillingGateway {
  /** A subscription's base plan: its price and billing period (ISO 8601). */
  class Plan(val basePlanId: String, val price: String, val period: String)
  class Purchase(val token: String, val productId: String, val accountId: String, val time: Long)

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
    Handler(Looper.getMainLooper()).post {
      mutableUpdates.tryEmit(if (!paid) GooglePlayBillingUpdate.UserCancelled else {
        val purchase = Purchase(UUID.randomUUID().toString(), context.productId, context.obfuscatedExternalAccountId, System.currentTimeMillis())
        purchases[purchase.token] = purchase
        GooglePlayBillingUpdate.Purchases(listOf(purchase.toApp()))
      })
    }
    return GooglePlayLaunchResult.Launched
  }

  override suspend fun queryPurchases(): GooglePlayQueryResult = GooglePlayQueryResult.Success(purchases.values.map { it.toApp() })

  private fun Purchase.toApp() =
    GooglePlayPurchase(setOf(productId), GooglePlayPurchaseState.PURCHASED, token, accountId, acknowledged = false, autoRenewing = true, purchaseTimeEpochMillis = time)

  companion object {
    /** The subscriptions on sale, by product id, as the Play Console lists them. */
    val products = mapOf("premium_1m" to Plan("monthly", "$4.99", "P1M"))
    /** The stand-in the app uses now. */
    @Volatile var current = PlayBilling()
      private set

    /** A new stand-in, unpaid and with no purchases, bound in the app's Koin (call once the Application runs). */
    fun install(): PlayBilling = PlayBilling().also { play ->
      current = play
      loadKoinModules(module { single<PreAuthGooglePlayBillingGateway> { play } })
    }
  }
}
