/*
 * Implements BusinessRepository mostly over SocialV2Api: each method builds a call, runs it
 * through executeAndWrap and unwraps the ApiResult. A Success gives back its data, and an Error is
 * rethrown as its wrapped exception, so callers get a plain value or an exception rather than a
 * result object. getSimilarBusinessAccounts is the one method that uses the remote data source
 * instead.
 */
package org.elvefen.business.repository

import org.elvefen.data.repository.BusinessAccountsRemoteDataSource
import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.Address
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.CategoriesResponse
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.SelectBusinessCategory
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.SuccessResponse

class BusinessRepositoryImpl(
    private val api: SocialV2Api,
    private val businessAccounts: BusinessAccountsRemoteDataSource,
) : BusinessRepository {
    /**
     * This when is used as an expression with no else, so the Error and Success branches must
     * cover every ApiResult the call can produce.
     */
    override suspend fun businessCategories(): CategoriesResponse =
        when (val r = api.businessCategories().executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> r.data
        }

    /**
     * The response body is discarded, and only a failure reaches the caller, as a thrown
     * exception.
     */
    override suspend fun selectBusinessCategory(params: SelectBusinessCategory) {
        when (val r = api.setSelectedCategory(params).executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> Unit
        }
    }

    override suspend fun getSubscriptionsByType(type: String): Subscriptions =
        when (val r = api.getUserSubscriptionByType(type).executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> r.data
        }

    /**
     * Delegates straight to the data source without ApiResult unwrapping, so anything it throws
     * reaches the caller unchanged.
     */
    override suspend fun getSimilarBusinessAccounts(
        limit: Int,
        cursor: String?,
        categoryId: String
    ): BusinessAccountPage =
        businessAccounts.getAccounts(
            limit,
            cursor,
            categoryId,
        )

    /**
     * A null address is passed to the api as given.
     */
    override suspend fun updateAddress(params: Address?): SuccessResponse = when(val r = api.updateAddress(params).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    /**
     * Sending and confirming a code both take a Contacts value, and they differ only in the
     * endpoint they call.
     */
    override suspend fun sendOtp(params: Contacts): SuccessResponse = when(val r = api.sendOtp(params).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    override suspend fun confirmOtp(params: Contacts): SuccessResponse = when(val r = api.confirmOtp(params).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    override suspend fun removeContact(params: Contacts): SuccessResponse = when(val r = api.removeContact(params).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    override suspend fun getSelfBusinessAccountInfo(): BusinessAccountInfo = when(val r = api.getSelfBusinessInfo().executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    /**
     * Same unwrapping as getSelfBusinessAccountInfo, but it asks for the account of the given user
     * id.
     */
    override suspend fun getUserBusinessAccountInfo(userId: Int): BusinessAccountInfo = when(val r = api.getUserBusinessInfo(userId).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }

    /**
     * Uses the same Error and Success unwrapping as the other api calls.
     */
    override suspend fun updateSocialMedias(params: SocialContacts) : SuccessResponse = when(val r = api.updateSocialMedias(params).executeAndWrap()){
        is ApiResult.Error -> throw r.e
        is ApiResult.Success -> r.data
    }
}
