package org.elvefen.services.repository

import org.elvefen.data.repository.BusinessAccountsRemoteDataSource
import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.BusinessCategoriesResponse
import org.elvefen.request.models.RecommendationUsers
import org.elvefen.request.models.SubscribeParams

/**
 * The data of the business accounts ("services") screens: the categories with their first
 * accounts, the popular accounts, the accounts of one category, the recommended users, and
 * following. An API error is thrown, never returned.
 */
class BusinessAccountsListRepository(
    private val api: SocialV2Api,
    private val businessAccounts: BusinessAccountsRemoteDataSource,
) {

    fun getCategoriesList(cursor: String?): BusinessCategoriesResponse? =
        when (val r = api.getBusinessAccountCategoriesList(cursor = cursor).executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> r.data
        }

    /** Business accounts of every category, a page at a time. */
    suspend fun getPopularBusinessAccountsList(limit: Int, cursor: String?): BusinessAccountPage =
        businessAccounts.getAccounts(limit, cursor)

    suspend fun getBusinessAccountsByCategory(limit: Int, cursor: String?, categoryId: String): BusinessAccountPage =
        businessAccounts.getAccounts(limit, cursor, categoryId)

    fun getRecommendationUsers(page: Int): RecommendationUsers? =
        when (val r = api.getMyRecommendations(page = page).executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> r.data
        }

    fun declineRecommendedUser(userId: Int) {
        when (val r = api.declineRecommendedUser(userId).executeAndWrap()) {
            is ApiResult.Error -> throw r.e
            is ApiResult.Success -> Unit
        }
    }

    suspend fun subscribe(params: SubscribeParams) {
        val response = api.subscribe(params)
        if (!response.isSuccessful) throw retrofit2.HttpException(response)
    }

    suspend fun unSubscribe(params: SubscribeParams) {
        val response = api.unSubscribe(params)
        if (!response.isSuccessful) throw retrofit2.HttpException(response)
    }
}
