/*
 * Adapts the Google Play Billing client to the app's self-managed Google Play gateway: it loads
 * subscription and one-time catalogs, prepares a product, launches the purchase sheet and lists
 * owned purchases. Each suspend read goes through awaitGooglePlayRead and then ensureConnected,
 * which opens the billing connection under a mutex. The call order matters: prepare stores a
 * PreparedProduct under a local id, and launch later reads that entry and removes it once the
 * sheet opens. Purchase outcomes arrive later in the billing listener. The listener matches them
 * to the claimed launch through the launch tracker and emits them on updates. close clears
 * prepared state and ends the connection.
 */
package org.elvefen.payment.v2.data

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

import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.StoreProductType

internal class BillingClientSelfGooglePlayGateway(context: Context) :
    SelfGooglePlayBillingGateway,
    Closeable {

    /**
     * Serializes ensureConnected so that concurrent readers never start two connection attempts at
     * once.
     */
    private val connectionMutex = Mutex()
    /**
     * Products ready for launch, keyed by the caller's local id. A repeated prepare for the same
     * id overwrites the entry, and a successful launch removes it.
     */
    private val prepared = ConcurrentHashMap<String, PreparedProduct>()
    /**
     * Tracks the single launch in flight, so that asynchronous purchase results in the listener
     * can be tied back to the local id that launch claimed.
     */
    private val activeLaunch = GooglePlayLaunchTracker()
    /**
     * tryEmit never suspends. With no replay and 16 extra slots, an update emitted while the
     * buffer is full is dropped instead of blocking the billing listener.
     */
    private val mutableUpdates = MutableSharedFlow<SelfGooglePlayUpdate>(extraBufferCapacity = 16)
    override val updates: Flow<SelfGooglePlayUpdate> = mutableUpdates.asSharedFlow()

    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            val mapped = purchases.orEmpty().map(::mapPurchase)
            // The tracker is completed before the update is built, so the local id of the finished
            // launch, possibly null, is known when choosing the update.
            val launchLocalId = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                activeLaunch.completePurchases(mapped)
            } else {
                activeLaunch.completeError()
            }
            val update = when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> SelfGooglePlayUpdate.Purchases(mapped)
                // A cancellation or already-owned result with no tracked launch yields null, and
                // nothing is emitted for it.
                BillingClient.BillingResponseCode.USER_CANCELED -> launchLocalId?.let {
                    SelfGooglePlayUpdate.UserCancelled(it)
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> launchLocalId?.let {
                    SelfGooglePlayUpdate.ItemAlreadyOwned(it)
                }
                else -> SelfGooglePlayUpdate.Failure(mapFailure(result.responseCode), launchLocalId)
            }
            // Only non-null updates reach collectors; generic failures are emitted even without a
            // local id.
            if (update != null) mutableUpdates.tryEmit(update)
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Passes the prepare work to awaitGooglePlayRead together with a SERVICE_UNAVAILABLE failure
     * result.
     */
    override suspend fun prepare(
        localId: String,
        context: GooglePlayContext,
        productType: StoreProductType
    ): SelfGooglePlayPrepareResult = awaitGooglePlayRead(
        SelfGooglePlayPrepareResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE),
        { prepareProduct(localId, context, productType) }
    )

    private suspend fun prepareProduct(
        localId: String,
        context: GooglePlayContext,
        productType: StoreProductType
    ): SelfGooglePlayPrepareResult {
        val connection = ensureConnected()
        if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
            return SelfGooglePlayPrepareResult.Failure(mapFailure(connection.responseCode))
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.productId)
                        .setProductType(productType.toBillingProductType())
                        .build()
                )
            )
            .build()
        val result = billingClient.queryProductDetails(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return SelfGooglePlayPrepareResult.Failure(mapFailure(result.billingResult.responseCode))
        }
        // Exactly one returned product must carry the requested id; zero or several matches both
        // become PRODUCT_UNAVAILABLE.
        val details = result.productDetailsList.orEmpty()
            .filter { it.productId == context.productId }
            .singleOrNull()
            ?: return SelfGooglePlayPrepareResult.Failure(SelfGooglePlayFailure.PRODUCT_UNAVAILABLE)

        val selectedOffer = when (productType) {
            // Keeps offers on the requested base plan, or on any plan when none is given. It then
            // drops entries with an offerId, leaving plain base-plan offers. Example: no
            // basePlanId and two base plans leaves two candidates, singleOrNull gives null, and
            // the result is INVALID_BACKEND_CONTEXT.
            StoreProductType.SUBSCRIPTION -> details.subscriptionOfferDetails.orEmpty()
                .filter { context.basePlanId == null || it.basePlanId == context.basePlanId }
                .filter { it.offerId.isNullOrBlank() }
                .singleOrNull()
                ?.let { SelectedOffer(it.offerToken, it.pricingPhases.pricingPhaseList.toDisplayText()) }
            // A blank one-time offer token is turned into null, so launch skips setOfferToken
            // rather than passing an empty token.
            StoreProductType.ONE_TIME -> details.selectUnambiguousOneTimeOffer()
                ?.let { SelectedOffer(it.offerToken?.takeIf(String::isNotBlank), it.formattedPrice) }
        } ?: return SelfGooglePlayPrepareResult.Failure(SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT)

        prepared[localId] = PreparedProduct(
            productDetails = details,
            offerToken = selectedOffer.offerToken,
            context = context
        )
        return SelfGooglePlayPrepareResult.Ready(selectedOffer.localizedPrice)
    }

    /**
     * Runs synchronously and requires a prior successful prepare for this local id; it does not
     * reconnect, so an unready client fails at once.
     */
    override fun launch(activity: Activity, localId: String): SelfGooglePlayLaunchResult {
        val product = prepared[localId]
            ?: return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT)
        if (!billingClient.isReady) {
            return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE)
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)
            .also { params -> product.offerToken?.let(params::setOfferToken) }
            .build()
        val builder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(product.context.obfuscatedAccountId)
        builder.setObfuscatedProfileId(product.context.obfuscatedProfileId)
        // The launch slot is claimed only after the parameters are built, so an early return above
        // never leaves a claim behind.
        if (!activeLaunch.claim(localId, product.context)) {
            return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE)
        }
        // Any exception from launchBillingFlow releases the claim, so a later launch is not
        // blocked.
        val responseCode = try {
            billingClient.launchBillingFlow(activity, builder.build()).responseCode
        } catch (e: Exception) {
            activeLaunch.release(localId)
            return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.UNKNOWN)
        }
        // On a non-OK response no result will arrive through the listener, so the claim is
        // released here. On OK the prepared entry is consumed, and launching again requires a new
        // prepare.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            activeLaunch.release(localId)
        } else {
            prepared.remove(localId)
        }

        return when (responseCode) {
            BillingClient.BillingResponseCode.OK -> SelfGooglePlayLaunchResult.Launched
            BillingClient.BillingResponseCode.USER_CANCELED -> SelfGooglePlayLaunchResult.UserCancelled
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> SelfGooglePlayLaunchResult.ItemAlreadyOwned
            else -> SelfGooglePlayLaunchResult.Failure(mapFailure(responseCode))
        }
    }

    override suspend fun queryPurchases(): SelfGooglePlayQueryResult = awaitGooglePlayRead(
        SelfGooglePlayQueryResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE),
        { queryOwnedPurchases() }
    )

    /**
     * Queries subscriptions first, then one-time products. The return inside buildList leaves the
     * whole method, because forEach and buildList are inline, so a failure on either type discards
     * everything collected.
     */
    private suspend fun queryOwnedPurchases(): SelfGooglePlayQueryResult {
        val connection = ensureConnected()
        if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
            return SelfGooglePlayQueryResult.Failure(mapFailure(connection.responseCode))
        }
        val purchases = buildList {
            listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { productType ->
                val result = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build()
                )
                if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return SelfGooglePlayQueryResult.Failure(mapFailure(result.billingResult.responseCode))
                }
                addAll(result.purchasesList.map(::mapPurchase))
            }
        }
        return SelfGooglePlayQueryResult.Success(purchases)
    }

    private sealed interface CatalogProductQuery {
        data class Success(val products: List<ProductDetails>) : CatalogProductQuery
        data class Failure(val reason: SelfGooglePlayFailure) : CatalogProductQuery
    }

    /**
     * Routes the subscription catalog through awaitGooglePlayRead with a SERVICE_UNAVAILABLE
     * failure result.
     */
    override suspend fun loadSubscriptionCatalog(
        requests: List<GoogleSubscriptionCatalogRequest>
    ): GoogleSubscriptionCatalogResult = awaitGooglePlayRead(
        GoogleSubscriptionCatalogResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE),
        { querySubscriptionCatalog(requests) }
    )

    private suspend fun querySubscriptionCatalog(
        requests: List<GoogleSubscriptionCatalogRequest>
    ): GoogleSubscriptionCatalogResult {
        // An empty request list succeeds without touching the billing connection.
        if (requests.isEmpty()) return GoogleSubscriptionCatalogResult.Success(emptyList())
        if (requests.any { !it.providerProductId.isValidStoreMachineValue() ||
                it.basePlanId?.isValidStoreMachineValue() == false }
        ) {
            return GoogleSubscriptionCatalogResult.Failure(
                SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
            )
        }
        // Each owner product must map to one product and base plan pair. Example: owner "pro"
        // requesting (a, monthly) and (a, yearly) gives two distinct pairs and fails, while two
        // identical pairs pass.
        if (requests.groupBy { it.ownerProductId }.values.any { group ->
                group.map { it.providerProductId to it.basePlanId }.distinct().size > 1
            }
        ) {
            return GoogleSubscriptionCatalogResult.Failure(
                SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
            )
        }
        val connection = ensureConnected()
        if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
            return GoogleSubscriptionCatalogResult.Failure(mapFailure(connection.responseCode))
        }
        val products = when (
            val query = queryCatalogProducts(requests.map { it.providerProductId }, BillingClient.ProductType.SUBS)
        ) {
            is CatalogProductQuery.Failure -> return GoogleSubscriptionCatalogResult.Failure(query.reason)
            is CatalogProductQuery.Success -> query.products
        }
        val productsById = products.associateBy { it.productId }
        // Requests whose product is missing, whose base offer is absent or ambiguous, or whose
        // pricing phases are empty are dropped silently, so the result can hold fewer items than
        // requests.
        val items = requests.mapNotNull { request ->
            val product = productsById[request.providerProductId] ?: return@mapNotNull null
            val offer = product.subscriptionOfferDetails.orEmpty()
                .filter { request.basePlanId == null || it.basePlanId == request.basePlanId }
                .filter { it.offerId.isNullOrBlank() }
                .singleOrNull()
                ?: return@mapNotNull null
            val phases = offer.pricingPhases.pricingPhaseList.map {
                GooglePricingPhase(
                    formattedPrice = it.formattedPrice,
                    billingPeriod = it.billingPeriod,
                    recurrenceMode = it.recurrenceMode,
                    billingCycleCount = it.billingCycleCount
                )
            }
            if (phases.isEmpty()) return@mapNotNull null
            GoogleSubscriptionCatalogItem(
                ownerProductId = request.ownerProductId,
                title = product.name,
                description = product.description,
                pricingPhases = phases
            )
        }
        return GoogleSubscriptionCatalogResult.Success(items)
    }

    /**
     * Routes the one-time catalog through awaitGooglePlayRead with a SERVICE_UNAVAILABLE failure
     * result.
     */
    override suspend fun loadOneTimeCatalog(
        requests: List<GoogleOneTimeCatalogRequest>
    ): GoogleOneTimeCatalogResult = awaitGooglePlayRead(
        GoogleOneTimeCatalogResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE),
        { queryOneTimeCatalog(requests) }
    )

    private suspend fun queryOneTimeCatalog(
        requests: List<GoogleOneTimeCatalogRequest>
    ): GoogleOneTimeCatalogResult {
        if (requests.isEmpty()) return GoogleOneTimeCatalogResult.Success(emptyList())
        if (requests.any { !it.providerProductId.isValidStoreMachineValue() }) {
            return GoogleOneTimeCatalogResult.Failure(
                SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
            )
        }
        // Each owner product may map to only one store product id; repeated identical requests are
        // allowed.
        if (requests.groupBy { it.ownerProductId }.values.any { group ->
                group.map { it.providerProductId }.distinct().size > 1
            }
        ) {
            return GoogleOneTimeCatalogResult.Failure(
                SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
            )
        }

        val connection = ensureConnected()
        if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
            return GoogleOneTimeCatalogResult.Failure(mapFailure(connection.responseCode))
        }
        val products = when (
            val query = queryCatalogProducts(requests.map { it.providerProductId }, BillingClient.ProductType.INAPP)
        ) {
            is CatalogProductQuery.Failure -> return GoogleOneTimeCatalogResult.Failure(query.reason)
            is CatalogProductQuery.Success -> query.products
        }
        val productsById = products.associateBy { it.productId }
        // Requests without a returned product or without exactly one usable offer are left out
        // rather than failing the whole catalog.
        val items = requests.mapNotNull { request ->
            val product = productsById[request.providerProductId] ?: return@mapNotNull null
            val offer = product.selectUnambiguousOneTimeOffer() ?: return@mapNotNull null
            GoogleOneTimeCatalogItem(
                ownerProductId = request.ownerProductId,
                formattedPrice = offer.formattedPrice
            )
        }
        return GoogleOneTimeCatalogResult.Success(items)
    }

    /**
     * Queries product details in chunks and fails when Play returns products that were not
     * requested or returns the same product more than once.
     */
    private suspend fun queryCatalogProducts(
        productIds: List<String>,
        productType: String
    ): CatalogProductQuery {
        val products = mutableListOf<ProductDetails>()
        // Ids are de-duplicated before chunking, so 45 requested ids, or 90 with each id twice,
        // mean three queries of 20, 20 and 5.
        productIds.distinct().chunked(MAX_PRODUCT_DETAILS_PER_QUERY).forEach { chunk ->
            val result = billingClient.queryProductDetails(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        chunk.map { productId ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build()
                        }
                    )
                    .build()
            )
            if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                return CatalogProductQuery.Failure(mapFailure(result.billingResult.responseCode))
            }
            val chunkProducts = result.productDetailsList.orEmpty()
            // A product id outside the chunk just requested fails the whole query rather than
            // being ignored.
            if (chunkProducts.any { it.productId !in chunk }) {
                return CatalogProductQuery.Failure(
                    SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
                )
            }
            products += chunkProducts
        }
        // Because ids are distinct across chunks, a repeated id here means one query returned the
        // same product twice.
        if (products.map(ProductDetails::getProductId).distinct().size != products.size) {
            return CatalogProductQuery.Failure(
                SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT
            )
        }
        return CatalogProductQuery.Success(products)
    }

    /**
     * Supports an unambiguous direct purchase and returns null when selection would otherwise
     * be arbitrary.
     */
    private fun ProductDetails.selectUnambiguousOneTimeOffer():
        ProductDetails.OneTimePurchaseOfferDetails? {
        // Rental offers are filtered out before the count check, so two offers of which one is a
        // rental still select the other.
        val offers = oneTimePurchaseOfferDetailsList.orEmpty()
            .filter(::isSupportedImmediatePurchase)
        // When the offer list is non-empty it alone decides: if it holds only rentals the result
        // is null, with no fallback to the single offer details.
        if (oneTimePurchaseOfferDetailsList.orEmpty().isNotEmpty()) {
            return offers.singleOrNull()
        }
        return oneTimePurchaseOfferDetails?.takeIf(::isSupportedImmediatePurchase)
    }

    /**
     * Rental offers are excluded from the immediate-purchase flow.
     */
    private fun isSupportedImmediatePurchase(
        offer: ProductDetails.OneTimePurchaseOfferDetails
    ): Boolean = offer.rentalDetails == null

    /**
     * Accepts 1 to 128 characters drawn from ASCII letters, digits, dot, underscore and hyphen.
     * Example: "premium_monthly" passes, while "" and "a b" fail.
     */
    private fun String.isValidStoreMachineValue(): Boolean =
        length in 1..MAX_STORE_MACHINE_VALUE_LENGTH &&
            all { character ->
                character in 'A'..'Z' ||
                    character in 'a'..'z' ||
                    character in '0'..'9' ||
                    character in STORE_MACHINE_PUNCTUATION
            }

    /**
     * Clears prepared products and completes the tracked launch as an error before ending the
     * connection.
     */
    override fun close() {
        prepared.clear()
        activeLaunch.completeError()
        billingClient.endConnection()
    }

    private suspend fun ensureConnected(): BillingResult = connectionMutex.withLock {
        // A ready client short-circuits with a locally built OK result, so no setup round trip is
        // made.
        if (billingClient.isReady) return okBillingResult()
        return suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check avoids resuming a continuation that was cancelled while
                    // setup was pending.
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    /**
     * Holds the offer token passed to launch and the price text returned by prepare; either may be
     * null.
     */
    private data class SelectedOffer(val offerToken: String?, val localizedPrice: String?)
    private data class PreparedProduct(
        val productDetails: ProductDetails,
        val offerToken: String?,
        val context: GooglePlayContext
    )

    /**
     * Joins each phase's non-blank price and period with " / ", and joins phases with " → ".
     * Example: ("$4.99", "P1M") then ("$9.99", "P1M") gives "$4.99 / P1M → $9.99 / P1M". An empty
     * list gives null.
     */
    private fun List<ProductDetails.PricingPhase>.toDisplayText(): String? = takeIf(List<*>::isNotEmpty)
        ?.joinToString(" → ") { phase ->
            listOf(phase.formattedPrice, phase.billingPeriod)
                .filter(String::isNotBlank)
                .joinToString(" / ")
        }

    private fun StoreProductType.toBillingProductType(): String = when (this) {
        StoreProductType.SUBSCRIPTION -> BillingClient.ProductType.SUBS
        StoreProductType.ONE_TIME -> BillingClient.ProductType.INAPP
    }

    /**
     * Copies a Play purchase into the gateway model. Product ids become a set, and any state other
     * than purchased or pending maps to UNSPECIFIED.
     */
    private fun mapPurchase(purchase: Purchase): SelfGooglePlayPurchase = SelfGooglePlayPurchase(
        products = purchase.products.toSet(),
        state = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> SelfGooglePlayPurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> SelfGooglePlayPurchaseState.PENDING
            else -> SelfGooglePlayPurchaseState.UNSPECIFIED
        },
        purchaseToken = purchase.purchaseToken,
        obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId,
        obfuscatedProfileId = purchase.accountIdentifiers?.obfuscatedProfileId,
        acknowledged = purchase.isAcknowledged,
        autoRenewing = purchase.isAutoRenewing,
        purchaseTimeEpochMillis = purchase.purchaseTime
    )

    /**
     * Collapses disconnection, network and service errors into SERVICE_UNAVAILABLE; unlisted codes
     * become UNKNOWN.
     */
    private fun mapFailure(responseCode: Int): SelfGooglePlayFailure = when (responseCode) {
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.NETWORK_ERROR,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> SelfGooglePlayFailure.SERVICE_UNAVAILABLE
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
            SelfGooglePlayFailure.BILLING_UNAVAILABLE
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> SelfGooglePlayFailure.PRODUCT_UNAVAILABLE
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> SelfGooglePlayFailure.DEVELOPER_ERROR
        else -> SelfGooglePlayFailure.UNKNOWN
    }

    private fun okBillingResult(): BillingResult = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.OK)
        .build()

    private companion object {
        // Upper bound on products per product-details request; it sets the chunk size in
        // queryCatalogProducts.
        const val MAX_PRODUCT_DETAILS_PER_QUERY = 20
        // Longest product or base plan id accepted by isValidStoreMachineValue.
        const val MAX_STORE_MACHINE_VALUE_LENGTH = 128
        // The only non-alphanumeric characters allowed in product and base plan ids.
        const val STORE_MACHINE_PUNCTUATION = "._-"
    }
}
