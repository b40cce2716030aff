/*
 * Suspending reads and writes for Super Likes. Four calls read data and take at most a post id,
 * which only getDonators accepts as null. Sending and converting each take a request object and
 * return the matching response. Tariffs come back in the same response type as a post's packages.
 */
package org.elvefen.domain.repository

import org.elvefen.request.models.SuperLikeBalanceResponse
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikeConvertResponse
import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse

/** Super Likes: packages for a post, top-up tariffs, top supporters, balance, sending and converting. */
interface SuperLikeRepository {
    suspend fun getPackages(postId: Long): SuperLikeGetPackagesResponse

    suspend fun getTariffs(): SuperLikeGetPackagesResponse

    suspend fun getDonators(postId: Long?): SuperLikeDonatorListResponse

    suspend fun getBalance(): SuperLikeBalanceResponse

    suspend fun sendSuperLike(requestData: SuperLikeSendRequest): SuperLikeSendResponse

    suspend fun convertSuperLike(requestData: SuperLikeConvertRequest): SuperLikeConvertResponse
}
