/*
 * Wraps the Play Billing client for subscription purchases in three steps: prepare connects, finds
 * one subscription product and its offer-free base plan, and caches them under a local id, then
 * launch takes that entry to open the purchase screen. Purchase outcomes arrive later through the
 * client listener and are republished on the updates flow, while queryPurchases fetches owned
 * subscriptions on demand. The prepared map is the state shared by prepare and launch, so prepare
 * must succeed for an id before launch, and each entry serves one launch. Billing response codes
 * pass through mapFailure to become domain failure reasons.
 */
package org.elvefen.authv2.data

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.elvefen.authv2.domain.GooglePlayPurchaseContext

class BillingClientPreAuthGooglePlayGateway(context: Context) : PreAuthGooglePlayBillingGateway, Closeable {
    /**
     * Each read returns a read-only view of the same flow; with no replay, a collector only sees
     * updates emitted after it subscribes.
     */
    override val updates: Flow<GooglePlayBillingUpdate>
        get() = mutableUpdates.asSharedFlow()

    /**
     * tryEmit never suspends: with no collectors an update is simply dropped, and once a slow
     * collector leaves all 8 extra slots full, tryEmit returns false and the listener ignores that
     * loss.
     */
    private val mutableUpdates = MutableSharedFlow<GooglePlayBillingUpdate>(extraBufferCapacity = 8)
    private val connectionMutex = Mutex()
    /**
     * Keyed by localId: prepare writes an entry, launch removes it and close clears them all; a
     * concurrent map because prepare resumes on coroutine threads while launch is called directly.
     */
    private val prepared = ConcurrentHashMap<String, PreparedProduct>()
    /**
     * Only the application context is kept, so the long-lived client does not hold on to a passed
     * Activity.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            when (result.responseCode) {
                // The client may pass null purchases with OK; orEmpty turns that into an empty
                // Purchases update rather than a failure.
                BillingClient.BillingResponseCode.OK -> mutableUpdates.tryEmit(
                    GooglePlayBillingUpdate.Purchases(purchases.orEmpty().map(::mapPurchase))
                )
                BillingClient.BillingResponseCode.USER_CANCELED -> mutableUpdates.tryEmit(GooglePlayBillingUpdate.UserCancelled)
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> mutableUpdates.tryEmit(GooglePlayBillingUpdate.ItemAlreadyOwned)
                else -> mutableUpdates.tryEmit(GooglePlayBillingUpdate.Failure(mapFailure(result.responseCode)))
            }
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Each early return maps the first failing step (connect, product query, product match, offer
     * match); nothing is cached unless every step succeeds.
     */
    override suspend fun prepare(localId: String, context: GooglePlayPurchaseContext): GooglePlayPrepareResult {
        val connectResult = connect()
        if (connectResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return GooglePlayPrepareResult.Failure(mapFailure(connectResult.responseCode))
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ),
            )
            .build()
        val detailsResult = billingClient.queryProductDetails(params)
        if (detailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return GooglePlayPrepareResult.Failure(mapFailure(detailsResult.billingResult.responseCode))
        }
        // singleOrNull yields null for zero or for several matching entries, so both cases report
        // PRODUCT_UNAVAILABLE.
        val details = detailsResult.productDetailsList.orEmpty().singleOrNull { it.productId == context.productId }
            ?: return GooglePlayPrepareResult.Failure(GooglePlayFailureReason.PRODUCT_UNAVAILABLE)
        // Only the plain base plan (no offer attached) is accepted.
        val offer = details.subscriptionOfferDetails.orEmpty().singleOrNull {
            // A blank or null offerId marks the base plan itself; a missing plan or duplicate
            // matches both give INVALID_BACKEND_CONTEXT.
            it.basePlanId == context.basePlanId && it.offerId.isNullOrBlank()
        } ?: return GooglePlayPrepareResult.Failure(GooglePlayFailureReason.INVALID_BACKEND_CONTEXT)
        // A second prepare for the same localId replaces the earlier entry.
        prepared[localId] = PreparedProduct(details, offer, context.obfuscatedExternalAccountId)
        // Phases ("$4.99", "P1M") and ("$9.99", "P1Y") give "$4.99 / P1M → $9.99 / P1Y"; a blank
        // part is left out, and an empty phase list gives a null price.
        return GooglePlayPrepareResult.Ready(
            localizedPrice = offer.pricingPhases.pricingPhaseList.takeIf { it.isNotEmpty() }?.joinToString(" → ") { phase ->
                listOf(phase.formattedPrice, phase.billingPeriod)
                    .filter(String::isNotBlank)
                    .joinToString(" / ")
            },
        )
    }

    override fun launch(activity: Activity, localId: String): GooglePlayLaunchResult {
        // The entry is removed before the readiness check, so a launch that fails still uses it up
        // and the caller must prepare again.
        val preparedProduct = prepared.remove(localId)
            ?: return GooglePlayLaunchResult.Failure(GooglePlayFailureReason.INVALID_BACKEND_CONTEXT)
        // launch is not suspending and cannot connect, so it depends on the connection made by
        // prepare still being up.
        if (!billingClient.isReady) {
            return GooglePlayLaunchResult.Failure(GooglePlayFailureReason.SERVICE_UNAVAILABLE)
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(preparedProduct.productDetails)
            .setOfferToken(preparedProduct.offer.offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(preparedProduct.obfuscatedAccountId)
            .build()
        // OK only means the purchase screen opened; the real purchase result arrives later through
        // the listener on updates.
        return when (val result = billingClient.launchBillingFlow(activity, flowParams).responseCode) {
            BillingClient.BillingResponseCode.OK -> GooglePlayLaunchResult.Launched
            BillingClient.BillingResponseCode.USER_CANCELED -> GooglePlayLaunchResult.UserCancelled
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> GooglePlayLaunchResult.ItemAlreadyOwned
            else -> GooglePlayLaunchResult.Failure(mapFailure(result))
        }
    }

    /**
     * Only subscription purchases are returned, each mapped by mapPurchase.
     */
    override suspend fun queryPurchases(): GooglePlayQueryResult {
        val connectResult = connect()
        if (connectResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return GooglePlayQueryResult.Failure(mapFailure(connectResult.responseCode))
        }
        val result = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )
        return if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            GooglePlayQueryResult.Success(result.purchasesList.map(::mapPurchase))
        } else {
            GooglePlayQueryResult.Failure(mapFailure(result.billingResult.responseCode))
        }
    }

    /**
     * Clears cached products so a later launch fails with INVALID_BACKEND_CONTEXT, then ends the
     * client connection.
     */
    override fun close() {
        prepared.clear()
        billingClient.endConnection()
    }

    // Serialized so that concurrent callers share a single connection attempt.
    private suspend fun connect(): BillingResult = connectionMutex.withLock {
        // An already-ready client skips setup and gets a synthetic OK result.
        if (billingClient.isReady) return@withLock okBillingResult()
        // Suspends until the setup callback; the isActive guard stops a resume after cancellation
        // or a second callback, though cancelling does not stop the pending connection attempt.
        suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (continuation.isActive) continuation.resume(result)
                    }

                    // Disconnects are not tracked here; the next connect sees isReady false and
                    // starts setup again.
                    override fun onBillingServiceDisconnected() = Unit
                },
            )
        }
    }

    private fun mapPurchase(purchase: Purchase): GooglePlayPurchase = GooglePlayPurchase(
        products = purchase.products.toSet(),
        state = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> GooglePlayPurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> GooglePlayPurchaseState.PENDING
            else -> GooglePlayPurchaseState.UNSPECIFIED
        },
        purchaseToken = purchase.purchaseToken,
        obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId,
        acknowledged = purchase.isAcknowledged,
        autoRenewing = purchase.isAutoRenewing,
        purchaseTimeEpochMillis = purchase.purchaseTime,
    )

    /**
     * Codes with no match here, such as USER_CANCELED or ITEM_ALREADY_OWNED from connect or query
     * calls, become UNKNOWN.
     */
    private fun mapFailure(responseCode: Int): GooglePlayFailureReason = when (responseCode) {
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.NETWORK_ERROR,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> GooglePlayFailureReason.SERVICE_UNAVAILABLE
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> GooglePlayFailureReason.BILLING_UNAVAILABLE
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> GooglePlayFailureReason.PRODUCT_UNAVAILABLE
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> GooglePlayFailureReason.DEVELOPER_ERROR
        else -> GooglePlayFailureReason.UNKNOWN
    }

    private fun okBillingResult(): BillingResult = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.OK)
        .build()

    /**
     * Carries everything launch needs from prepare: the queried details, the chosen base-plan
     * offer whose token selects the plan, and the account id attached to the flow.
     */
    class PreparedProduct(
        val productDetails: ProductDetails,
        val offer: ProductDetails.SubscriptionOfferDetails,
        val obfuscatedAccountId: String,
    )
}
