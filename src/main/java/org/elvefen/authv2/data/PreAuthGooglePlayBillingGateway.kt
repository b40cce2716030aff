/*
 * Declares the pre-auth Google Play billing boundary: a flow of updates, suspending prepare and
 * purchase-query calls, and a non-suspending launch that needs an Activity and a local id.
 */
package org.elvefen.authv2.data

import android.app.Activity

import kotlinx.coroutines.flow.Flow

import org.elvefen.authv2.domain.GooglePlayPurchaseContext

interface PreAuthGooglePlayBillingGateway {
    val updates: Flow<GooglePlayBillingUpdate>
    suspend fun prepare(
        localId: String,
        context: GooglePlayPurchaseContext,
    ): GooglePlayPrepareResult
    suspend fun queryPurchases(): GooglePlayQueryResult
    fun launch(
        activity: Activity,
        localId: String,
    ): GooglePlayLaunchResult
}
