package org.elvefen.request.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.elvefen.request.models.DefaultResponse
import org.elvefen.request.models.MessageRequestsResponse
import org.elvefen.request.models.NotificationCountResponse
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.PurchaseData
import org.elvefen.request.models.SearchHistoryRequest
import org.elvefen.request.models.SearchHistoryResponse
import org.elvefen.request.models.SendRequestForMessageAnswerParams
import org.elvefen.request.models.SendRequestForMessageParams
import org.elvefen.request.models.SentMessageRequestsResponse
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.Sticker
import org.elvefen.request.models.StickersWithCategory
import org.elvefen.request.models.SuccessResponse
import org.elvefen.request.models.TrendingParams
import org.elvefen.request.models.UserModel
import org.elvefen.request.models.UsersResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The older social endpoints, on the same Retrofit (base URL, token and Gson) as [SocialV2Api].
 * JSON calls answer with the [SocialResponse] envelope; the account-card calls send and return
 * protobuf bytes that the caller encodes and decodes. Every method is a suspend call, so a non-2xx
 * status throws retrofit2.HttpException.
 */
interface SocialApi {
    @GET("/api/v1/stickers/with_category")
    suspend fun getStickersWithCategory(): SocialResponse<ArrayList<StickersWithCategory>>

    @GET("/api/v1/stickers/by_category/{categoryId}")
    suspend fun getStickersByCategory(
        @Path("categoryId") categoryId: Int,
        @Query("limit") limit: Int,
        @Query("page") page: Int
    ): SocialResponse<ArrayList<Sticker>>

    /** Null query values are left out of the URL. */
    @GET("/api/v1/users/search")
    suspend fun searchUsersByUsername(
        @Query("username") query: String?,
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String?,
        @Query("business") businessUser: Int?
    ): SocialResponse<UsersResponse>

    @GET("/api/v1/users/search/history")
    suspend fun getSearchHistory(): SearchHistoryResponse

    @POST("/api/v1/users/search/history")
    suspend fun addSearchHistory(@Body request: SearchHistoryRequest): SuccessResponse

    @DELETE("/api/v1/users/search/history/{userId}")
    suspend fun deleteSearchHistory(@Path("userId") userId: Int): SuccessResponse

    @POST("/api/v1/payments/google-pay/purchase")
    suspend fun purchase(@Body params: PurchaseData): SocialResponse<DefaultResponse>

    @DELETE("/api/v1/posts/{postId}")
    suspend fun deletePost(@Path("postId") postId: Long): SocialResponse<SuccessResponse>

    @GET("/api/v1/users/recommendations")
    suspend fun getOldRecommendations(): SocialResponse<List<UserModel?>?>

    /** Protobuf GetAccountCardByUuid.Response bytes; 404 when the uuid has no social account. */
    @GET("/api/v1/accounts/card/{uuid}")
    suspend fun getAccountCard(@Path("uuid") uuid: String): ResponseBody

    /** Takes GetAccountCards.Request bytes and returns GetAccountCards.Response bytes. */
    @POST("/api/v1/accounts/cards")
    suspend fun getAccountCardsBatch(@Body body: RequestBody): ResponseBody

    @GET("/api/v1/users/by-uuid/{uuid}")
    suspend fun getUserByUuid(@Path("uuid") uuid: String): SocialResponse<ProfileData>

    /** Users recommended to follow; with userId, those close to that user's profile. */
    @GET("/api/v1/users/recommendations/similar")
    suspend fun getRecommendationUsers(@Query("user_id") userId: Int?): SocialResponse<UsersResponse>

    /** Asks a user (user_id) for leave to message them. */
    @POST("/api/v1/message_requests")
    suspend fun sendMessageRequest(@Body params: SendRequestForMessageParams): SocialResponse<SuccessResponse>

    /** Answers a received message request (its id) by allowing the sender's messages. */
    @POST("/api/v1/message_requests/allow")
    suspend fun allowMessageRequest(@Body params: SendRequestForMessageAnswerParams): SocialResponse<SuccessResponse>

    /** Answers a received message request (its id) by refusing the sender's messages. */
    @POST("/api/v1/message_requests/deny")
    suspend fun denyMessageRequest(@Body params: SendRequestForMessageAnswerParams): SocialResponse<SuccessResponse>

    /** The message requests others sent me. */
    @GET("/api/v1/message_requests")
    suspend fun getMessageRequests(): SocialResponse<MessageRequestsResponse>

    /** The message requests I sent. */
    @GET("/api/v1/message_requests/sent")
    suspend fun getSentMessageRequests(): SocialResponse<SentMessageRequestsResponse>

    /** Unread social notifications (reactions, comments, follows) for the home badge. */
    @GET("/api/v1/notifications/count")
    suspend fun getNotificationsCount(): NotificationCountResponse

    /** Clears those counts once the notifications are opened. */
    @DELETE("/api/v1/notifications/count")
    suspend fun deleteNotificationsCount(): SuccessResponse

    /** One page of the users trending over time_interval (today, week, month or all). */
    @POST("/api/v1/users/trending")
    suspend fun getTrendingUsers(@Body params: TrendingParams): SocialResponse<ArrayList<ProfileData>>
}
