/*
 * Declares suspend calls for business account data: categories, subscriptions by type, paged
 * similar accounts, address, contact verification by code, account info for self or a given user,
 * and social media links. Most calls return a response model, while selectBusinessCategory returns
 * nothing.
 */
package org.elvefen.business.repository

import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.request.models.Address
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.CategoriesResponse
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.SelectBusinessCategory
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.SuccessResponse

interface BusinessRepository {
    suspend fun businessCategories(): CategoriesResponse

    suspend fun selectBusinessCategory(params: SelectBusinessCategory)

    suspend fun getSubscriptionsByType(type: String): Subscriptions

    /**
     * Paging uses a limit, a nullable cursor and a required category id.
     */
    suspend fun getSimilarBusinessAccounts(
        limit: Int,
        cursor: String?,
        categoryId: String,
    ): BusinessAccountPage

    suspend fun updateAddress(params: Address?):SuccessResponse

    suspend fun sendOtp(params: Contacts): SuccessResponse

    suspend fun confirmOtp(params: Contacts): SuccessResponse

    suspend fun removeContact(params: Contacts): SuccessResponse

    suspend fun getSelfBusinessAccountInfo() : BusinessAccountInfo

    suspend fun getUserBusinessAccountInfo(userId:Int) : BusinessAccountInfo

    suspend fun updateSocialMedias(params: SocialContacts) : SuccessResponse
}
