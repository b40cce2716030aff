/*
 * The Google Play billing boundary: suspend calls prepare a product, read owned purchases and load
 * catalogs, and later results are delivered through updates.
 */
package org.elvefen.payment.v2.data

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.StoreProductType

interface SelfGooglePlayBillingGateway {
    val updates: Flow<SelfGooglePlayUpdate>

    suspend fun prepare(
        localId: String,
        context: GooglePlayContext,
        productType: StoreProductType,
    ): SelfGooglePlayPrepareResult

    /**
     * Not suspending, and it takes only the Activity and the localId that prepare also receives,
     * not the context or product type.
     */
    fun launch(
        activity: Activity,
        localId: String,
    ): SelfGooglePlayLaunchResult

    suspend fun queryPurchases(): SelfGooglePlayQueryResult

    suspend fun loadSubscriptionCatalog(
        requests: List<GoogleSubscriptionCatalogRequest>,
    ): GoogleSubscriptionCatalogResult

    suspend fun loadOneTimeCatalog(
        requests: List<GoogleOneTimeCatalogRequest>,
    ): GoogleOneTimeCatalogResult
}
