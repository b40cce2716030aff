/*
 * Wraps two API clients for billing calls. purchase is a suspend call handed straight to
 * socialApi. The other two methods pass the V2 request to executeAndWrap and unpack its ApiResult:
 * they return the data on success and rethrow the carried exception on error, so callers must
 * catch exceptions instead of inspecting a result.
 */
package org.elvefen.billing.repository

import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.DefaultResponse
import org.elvefen.request.models.PurchaseData
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.SuccessResponse

class BillingRepository(
    private val socialApi: SocialApi,
    private val api: SocialV2Api
) {
    suspend fun purchase(params: PurchaseData): SocialResponse<DefaultResponse> = socialApi.purchase(params)

    fun fetchSubsSettings(type: String): Subscriptions? {
        // The cast names the expected payload type. Success data may still be null, which is why
        // the return type is nullable.
        return when (val it = executeAndWrap(api.getUserSubscriptionByType(type)) as ApiResult<Subscriptions>) {
            is ApiResult.Error -> throw it.e
            is ApiResult.Success -> it.data
        }
    }

    /**
     * Uses the same unwrap as fetchSubsSettings, with no argument.
     */
    fun cancelSubscription(): SuccessResponse? {
        return when (val it = executeAndWrap(api.cancelSubscription()) as ApiResult<SuccessResponse>) {
            is ApiResult.Error -> throw it.e
            is ApiResult.Success -> it.data
        }
    }
}
