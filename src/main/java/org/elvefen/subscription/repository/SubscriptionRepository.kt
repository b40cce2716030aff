/*
 * Sells one kind of subscription through Google Play Billing and reports outcomes through three
 * listener callbacks. getSubscriptionDetails asks the backend catalogue which Play product ids
 * exist, connects the billing client if needed, and queries those products. launchPurchaseFlow
 * needs that connection to be already made. The client's listener feeds onPurchasesUpdated.
 * Pending purchases are reported at once, while purchased ones are sent to the backend by confirm
 * on an IO coroutine. Results and callbacks from coroutines arrive on a background thread.
 */
package org.elvefen.subscription.repository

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
import com.android.billingclient.api.queryProductDetails
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.elvefen.payment.v2.catalog.HttpSubscriptionCatalogGateway
import org.elvefen.payment.v2.catalog.SubscriptionCatalogResult
import org.elvefen.payment.v2.catalog.SubscriptionKind
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.BuyBusinesRequest

/**
 * Google Play subscriptions of one kind (business unless told otherwise): the plans the backend
 * lists for Google Play, the purchase sheet, and the purchase outcome. A purchase counts as
 * completed only after the backend has confirmed it; the store's word alone is not enough.
 */
class SubscriptionRepository(
    context: Context,
    private val api: SocialV2Api,
    private val kind: SubscriptionKind = SubscriptionKind.BUSINESS,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The listeners default to no-ops, and each setter replaces the previous one. They must be set
     * before purchasing, or outcomes are silently dropped.
     */
    private var onPurchasePending: () -> Unit = {}
    private var onPurchaseCompleted: () -> Unit = {}
    private var onPurchaseFailed: (Int, String) -> Unit = { _, _ -> }

    /**
     * Using the application context keeps the client from holding an Activity. A null purchase
     * list from the store becomes an empty list.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases.orEmpty()) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun setOnPurchasePending(listener: () -> Unit) {
        onPurchasePending = listener
    }

    fun setOnPurchaseCompleted(listener: () -> Unit) {
        onPurchaseCompleted = listener
    }

    fun setOnPurchaseFailed(listener: (Int, String) -> Unit) {
        onPurchaseFailed = listener
    }

    /**
     * Hands back the store's details of the plans the backend sells through Google Play; an empty
     * list when the backend lists none or the store can't be reached.
     */
    fun getSubscriptionDetails(onResult: (List<ProductDetails>) -> Unit) {
        scope.launch {
            // Any catalogue result other than Success yields no ids. Offers without a provider
            // product id are dropped and duplicates are removed, so ids a, null, a become a.
            val productIds = (HttpSubscriptionCatalogGateway(api).getOffers(kind, PaymentProvider.GOOGLE_PLAY) as? SubscriptionCatalogResult.Success)
                ?.offers
                ?.mapNotNull { it.providerProductId }
                ?.distinct()
                .orEmpty()
            // Thanks to short-circuiting, an empty catalogue never opens a billing connection. A
            // failed connection also reports an empty list rather than an error.
            if (productIds.isEmpty() || connect().responseCode != BillingClient.BillingResponseCode.OK) {
                onResult(emptyList())
                return@launch
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                )
                .build()
            val result = billingClient.queryProductDetails(params)
            onResult(
                if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null product list on an OK response is treated as empty. Products the
                    // store does not know are simply absent.
                    result.productDetailsList.orEmpty()
                } else {
                    emptyList()
                }
            )
        }
    }

    /**
     * Opens the store's purchase sheet for one plan; the payer's account id goes with it so the
     * backend can tie the purchase to the account.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offer: ProductDetails.SubscriptionOfferDetails,
        userId: String,
    ) {
        // This method never connects by itself. It relies on a connection made earlier, normally
        // by getSubscriptionDetails.
        if (!billingClient.isReady) {
            onPurchaseFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Google Play is not connected")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offer.offerToken)
                        .build()
                )
            )
            .setObfuscatedAccountId(userId)
            .build()
        // OK here only means the sheet was shown. The real outcome arrives later in
        // onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchaseFailed(result.responseCode, result.debugMessage)
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>) {
        // Any non-OK code, including a user cancel, goes to onPurchaseFailed, and the purchases
        // are then ignored.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchaseFailed(result.responseCode, result.debugMessage)
            return
        }
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PENDING -> onPurchasePending()
                // Each purchased item gets its own confirmation coroutine. States other than
                // pending and purchased are ignored.
                Purchase.PurchaseState.PURCHASED -> scope.launch { confirm(purchase) }
                else -> Unit
            }
        }
    }

    // The backend checks the token with Google Play and turns the plan on for the account.
    private fun confirm(purchase: Purchase) {
        // The check happens after Google Play has already charged, so a non-business kind ends in
        // failure with DEVELOPER_ERROR.
        if (kind != SubscriptionKind.BUSINESS) {
            // Only business plans have a Google Play confirmation endpoint.
            onPurchaseFailed(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "No confirmation for ${kind.queryValue}")
            return
        }
        try {
            // execute() is a blocking call. This is acceptable only because confirm runs on the IO
            // scope.
            val response = api.confirmBusinessPayment(
                BuyBusinesRequest(
                    subscriptionId = purchase.products.first(),
                    purchaseToken = purchase.purchaseToken,
                    orderId = purchase.orderId,
                )
            ).execute()
            // Completion is signalled only on a 2xx backend reply. Other replies pass the HTTP
            // code and message to onPurchaseFailed.
            if (response.isSuccessful) {
                onPurchaseCompleted()
            } else {
                onPurchaseFailed(response.code(), response.message())
            }
        } catch (e: Exception) {
            // Any exception from building or sending the request is reported as NETWORK_ERROR,
            // with an empty message if there is none.
            onPurchaseFailed(BillingClient.BillingResponseCode.NETWORK_ERROR, e.message.orEmpty())
        }
    }

    private suspend fun connect(): BillingResult {
        // An already-ready client gets a synthetic OK result without reconnecting.
        if (billingClient.isReady) return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        return suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The coroutine is resumed only while the caller is still waiting, so a setup
                    // result after cancellation is dropped.
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }
}
