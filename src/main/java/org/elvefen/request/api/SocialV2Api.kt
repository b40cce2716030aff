/*
 * Declares the client's HTTP endpoints for the social backend, covering post upload, feeds,
 * reposts, collections, followers, reactions, stories, notifications, payments, gifts, profile,
 * stickers, targeting, backup and super-likes. Most v2 routes send and receive protocol buffers as
 * raw okhttp3 bodies with application/x-protobuf headers, so callers do the encoding and decoding;
 * v1 routes exchange model classes through the JSON converter. Lists page with a cursor and a
 * limit, and Retrofit leaves a null cursor out of the query. Several v1 purchase flows come in two
 * calls: a create call returns PaymentOtpVerification, and its confirm counterpart takes that same
 * type. No state is kept between calls, so any ordering is up to the callers.
 */
package org.elvefen.request.api

import okhttp3.ResponseBody
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostConfirmResponse
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.PostStatusResponse
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.report.models.ComplaintRequest
import org.elvefen.request.models.ActivitiesCountResponse
import org.elvefen.request.models.ActivityCreateRequest
import org.elvefen.request.models.AddCommentResponse
import org.elvefen.request.models.Address
import org.elvefen.request.models.Audience
import org.elvefen.request.models.AudienceResponse
import org.elvefen.request.models.AvatarResponse
import org.elvefen.request.models.BackupSettingsRequest
import org.elvefen.request.models.BannerResponse
import org.elvefen.request.models.BlockUserRequest
import org.elvefen.request.models.BlockedUsersResponse
import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.BusinessCategoriesResponse
import org.elvefen.request.models.BuyBusinesRequest
import org.elvefen.request.models.CampaignsResponse
import org.elvefen.request.models.CategoriesResponse
import org.elvefen.request.models.ChangeDeviceLocal
import org.elvefen.request.models.ChangeDeviceLocalResponse
import org.elvefen.request.models.ChangeUserProfileInfo
import org.elvefen.request.models.ChatDataList
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.models.CommentsResponse
import org.elvefen.request.models.ConfirmAvatar
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.ContactsUUIDRequest
import org.elvefen.request.models.CountriesList
import org.elvefen.request.models.CreateAudience
import org.elvefen.request.models.CreateCampaign
import org.elvefen.request.models.DefaultResponse
import org.elvefen.request.models.DeleteCommentResponse
import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.GenerateShareResponse
import org.elvefen.request.models.GiftListResponse
import org.elvefen.request.models.GiftPrivacySettings
import org.elvefen.request.models.GuestSingleResponse
import org.elvefen.request.models.GuestsResponse
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.Payment
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.request.models.PrivacySettingsRequest
import org.elvefen.request.models.PrivacySettingsResponse
import org.elvefen.request.models.ProfileCounts
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.ReadSystemNotifications
import org.elvefen.request.models.RecommendationUsers
import org.elvefen.request.models.ReportUserRequest
import org.elvefen.request.models.SelectBusinessCategory
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.StickerByNameResponse
import org.elvefen.request.models.StickerResponse
import org.elvefen.request.models.StoryPushSettingRequest
import org.elvefen.request.models.SubscribeParams
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.SuccessResponse
import org.elvefen.request.models.SuperLikeBalanceResponse
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikeConvertResponse
import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse
import org.elvefen.request.models.SuperLikeTransactionsResponse
import org.elvefen.request.models.NotificationsResponse
import org.elvefen.request.models.SystemNotificationsResponse
import org.elvefen.request.models.SystemNotificationsUnreadCount
import org.elvefen.request.models.TargetAnalyticRequest
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.TimeZonesList
import org.elvefen.request.models.TransactionList
import org.elvefen.request.models.UnblockUserRequest
import org.elvefen.request.models.UpdateBirthDay
import org.elvefen.request.models.UpdateCommentRequest
import org.elvefen.request.models.UpdateGender
import org.elvefen.request.models.UpdatePostDescription
import org.elvefen.request.models.UpdatePostSettings
import org.elvefen.request.models.UpdateProfileAvatar
import org.elvefen.request.models.UploadConfirmResponse
import org.elvefen.request.models.UploadProfileAvatarResponse
import org.elvefen.request.models.UploadProfileInfo
import org.elvefen.request.models.UserReportCategoriesResponse
import org.elvefen.request.models.UuidResponse
import org.elvefen.request.models.WeekDay
import org.whispersystems.signalservice.api.backup.BackupDisableResponse
import org.whispersystems.signalservice.api.backup.BackupEnableResponse
import org.whispersystems.signalservice.api.backup.BackupGenerateKeyResponse
import org.whispersystems.signalservice.api.backup.BackupGetStatusResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit turns each annotated method into one HTTP request against the base URL of the Retrofit
 * instance that builds it. A path with a leading slash replaces that base URL's path, and a path
 * without one is appended to it. Three result styles appear here. Suspend functions returning
 * Response hand non-2xx statuses back to the caller. Suspend functions returning a bare model
 * throw HttpException on a non-2xx status. Call objects send nothing until they are executed or
 * enqueued.
 */
interface SocialV2Api {
    /**
     * The converter builds the JSON body from PostInitiateRequest. Its counterpart is
     * uploadConfirm at posts/confirm_upload. Because the result is a Response, an HTTP error does
     * not throw, so callers check isSuccessful before reading body().
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v2/posts/initiate")
    suspend fun initiatePost(
        @Body request: PostInitiateRequest
    ): Response<PostInitiateResponse>

    /**
     * Pairs with initiatePost. Like it, a failed status comes back inside the Response rather than
     * as an exception.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v2/posts/confirm_upload")
    suspend fun uploadConfirm(
        @Body uploadConfirmRequest: PostConfirmRequest
    ): Response<PostConfirmResponse>

    /**
     * This lives under v1 while the upload pair is v2, and it takes a Long id where the v2 post
     * lookups below take String ids, so callers must keep the numeric form here.
     */
    @GET("/api/v1/posts/{postId}/status")
    suspend fun getPostStatus(
        @Path("postId") postId: Long
    ): Response<PostStatusResponse>

    /**
     * Takes only a count and no cursor. The protobuf body comes back undecoded, and the caller is
     * responsible for reading and closing it.
     */
    @GET("/api/v2/for-you")
    @Headers("Accept: application/x-protobuf")
    suspend fun getForYou(@Query("count") count: Int): Response<ResponseBody>

    /**
     * anchorPostId defaults to null, and Retrofit drops a null query value, so getReels(10) sends
     * only count=10.
     */
    @GET("/api/v2/reels")
    @Headers("Accept: application/x-protobuf")
    suspend fun getReels(
        @Query("count") count: Int,
        @Query("anchor_post_id") anchorPostId: String? = null,
    ): Response<ResponseBody>

    /**
     * cursor is nullable but has no default, so every caller passes it. mode defaults to null and
     * is then omitted; for example, getHomeFeed(null, 20) requests /api/v2/feed?limit=20.
     */
    @GET("/api/v2/feed")
    @Headers("Accept: application/x-protobuf")
    suspend fun getHomeFeed(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("mode") mode: String? = null,
    ): Response<ResponseBody>

    /**
     * Uses the same cursor and limit paging as getHomeFeed, scoped by path to the signed-in
     * account.
     */
    @GET("/api/v2/me/posts")
    @Headers("Accept: application/x-protobuf")
    suspend fun getMyPosts(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Paged like the other protobuf lists. The cursor argument is required even when it is null.
     */
    @GET("/api/v2/grid")
    @Headers("Accept: application/x-protobuf")
    suspend fun getGrid(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * userId is a String path segment that Retrofit URL-encodes, whereas several v1 profile calls
     * below take an Int user id.
     */
    @GET("/api/v2/users/{userId}/posts")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserPosts(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Looks up a post by a share id sent as a query value, while getPost puts a post id in the
     * path.
     */
    @GET("/api/v2/post")
    @Headers("Accept: application/x-protobuf")
    suspend fun getPostByShareId(
        @Query("share_id") shareId: String,
    ): Response<ResponseBody>

    /**
     * postId is a String path segment, URL-encoded by Retrofit; the result is a protobuf body.
     */
    @GET("/api/v2/post/{postId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getPost(
        @Path("postId") postId: String,
    ): Response<ResponseBody>

    /**
     * PUT and DELETE on the same reposts path form a pair: this call adds a repost and
     * deleteRepost takes it back, both without a request body.
     */
    @PUT("/api/v2/reposts/{postId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun createRepost(
        @Path("postId") postId: String,
    ): Response<ResponseBody>

    /**
     * Still sends a protobuf Accept header, so the caller must read or close the returned body.
     */
    @DELETE("/api/v2/reposts/{postId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun deleteRepost(
        @Path("postId") postId: String,
    ): Response<ResponseBody>

    /**
     * Lists the signed-in account's reposts as protobuf, paged by cursor and limit.
     */
    @GET("/api/v2/me/reposts")
    @Headers("Accept: application/x-protobuf")
    suspend fun getMyReposts(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * The per-user form of getMyReposts, with the user id as a path segment.
     */
    @GET("/api/v2/users/{userId}/reposts")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserReposts(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * direction and anchorPostId default to null and are then left out, so getMyVideos("abc", 10)
     * sends only ?cursor=abc&limit=10.
     */
    @GET("/api/v2/me/videos")
    @Headers("Accept: application/x-protobuf")
    suspend fun getMyVideos(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("direction") direction: String? = null,
        @Query("anchor_post_id") anchorPostId: String? = null,
    ): Response<ResponseBody>

    /**
     * Takes the same optional direction and anchorPostId as getMyVideos, with the author id in the
     * path.
     */
    @GET("/api/v2/users/{userId}/videos")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserVideos(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("direction") direction: String? = null,
        @Query("anchor_post_id") anchorPostId: String? = null,
    ): Response<ResponseBody>

    /**
     * Pages the saved collection. addToCollection and removeFromCollection change it with PUT and
     * DELETE on a post id.
     */
    @GET("/api/v2/collections")
    @Headers("Accept: application/x-protobuf")
    suspend fun getCollections(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * A PUT keyed only by the post id, with no request body; removeFromCollection uses DELETE on
     * the same path.
     */
    @PUT("/api/v2/collections/{postId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun addToCollection(
        @Path("postId") postId: String,
    ): Response<ResponseBody>

    @DELETE("/api/v2/collections/{postId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun removeFromCollection(
        @Path("postId") postId: String,
    ): Response<ResponseBody>

    /**
     * Returns contacts as protobuf, paged by cursor and limit.
     */
    @GET("/api/v2/contacts")
    @Headers("Accept: application/x-protobuf")
    suspend fun getContacts(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Followers of the signed-in account; getFollowing pages the other direction of the relation.
     */
    @GET("/api/v2/followers")
    @Headers("Accept: application/x-protobuf")
    suspend fun getFollowers(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /** Those I follow, as a FollowingListResponse. */
    @GET("/api/v2/following")
    @Headers("Accept: application/x-protobuf")
    suspend fun getFollowing(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Followers of another user, with the id in the path; paging matches getFollowers.
     */
    @GET("/api/v2/users/{userId}/followers")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserFollowers(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /** Those the user follows, as a FollowingListResponse. */
    @GET("/api/v2/users/{userId}/following")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserFollowing(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * The body is protobuf the caller has already encoded into an okhttp3 RequestBody, and both
     * headers are fixed so the exchange is protobuf each way. unreactPost removes the reaction
     * with a body-less DELETE on the same path.
     */
    @Headers(
        "Accept: application/x-protobuf",
        "Content-Type: application/x-protobuf",
    )
    @POST("/api/v2/reactions/posts/{post_id}")
    suspend fun reactToPost(
        @Path("post_id") postId: String,
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    @DELETE("/api/v2/reactions/posts/{post_id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun unreactPost(
        @Path("post_id") postId: String,
    ): Response<ResponseBody>

    /**
     * Parameters come in the order limit then cursor, the reverse of most list calls here, so
     * positional callers must not swap them.
     */
    @GET("/api/v2/reactions/posts/{post_id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getPostReactors(
        @Path("post_id") postId: String,
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String?,
    ): Response<ResponseBody>

    /**
     * Takes no arguments and returns the reaction catalog as protobuf.
     */
    @GET("/api/v2/reactions/catalog")
    @Headers("Accept: application/x-protobuf")
    suspend fun getReactionCatalog(): Response<ResponseBody>

    /**
     * Pairs with publishStory. Both send a caller-encoded protobuf body and get protobuf back, one
     * to stories/media/init and the other to stories.
     */
    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    @POST("/api/v1/stories/media/init")
    suspend fun initStoryMedia(
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    @POST("/api/v1/stories")
    suspend fun publishStory(
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * Returns the signed-in user's stories as protobuf, with no paging parameters.
     */
    @GET("/api/v1/stories/me")
    @Headers("Accept: application/x-protobuf")
    suspend fun getMyStories(): Response<ResponseBody>

    /**
     * The segment id goes into the path here and in the status, view-count, viewers, delete and
     * like calls that follow.
     */
    @GET("/api/v1/stories/segments/{segment_id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStorySegment(
        @Path("segment_id") segmentId: String,
    ): Response<ResponseBody>

    /**
     * A separate status route for one segment, answered in protobuf.
     */
    @GET("/api/v1/stories/segments/{segment_id}/status")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStorySegmentStatus(
        @Path("segment_id") segmentId: String,
    ): Response<ResponseBody>

    @GET("/api/v1/stories/segments/{segment_id}/view-count")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStorySegmentViewCount(
        @Path("segment_id") segmentId: String,
    ): Response<ResponseBody>

    /**
     * The viewer list for one segment, paged by cursor and limit.
     */
    @GET("/api/v1/stories/segments/{segment_id}/viewers")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStorySegmentViewers(
        @Path("segment_id") segmentId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * With Response<Unit>, Retrofit discards any body, so only the status code reaches the caller.
     * No Accept header is set.
     */
    @DELETE("/api/v1/stories/segments/{segment_id}")
    suspend fun deleteStorySegment(
        @Path("segment_id") segmentId: String,
    ): Response<Unit>

    /**
     * The stories tray as protobuf, paged by cursor and limit.
     */
    @GET("/api/v1/stories/tray")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStoriesTray(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * author_id is a String path segment.
     */
    @GET("/api/v1/stories/users/{author_id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getStoryReel(
        @Path("author_id") authorId: String,
    ): Response<ResponseBody>

    /**
     * The caller encodes the batch as protobuf, and only the status comes back through
     * Response<Unit>.
     */
    @Headers("Content-Type: application/x-protobuf")
    @POST("/api/v1/stories/views")
    suspend fun recordStoryViews(
        @Body body: okhttp3.RequestBody,
    ): Response<Unit>

    /**
     * likeSegment and unlikeSegment are PUT and DELETE on the same path, without bodies and
     * returning only a status.
     */
    @PUT("/api/v1/stories/segments/{segment_id}/like")
    suspend fun likeSegment(
        @Path("segment_id") segmentId: String,
    ): Response<Unit>

    @DELETE("/api/v1/stories/segments/{segment_id}/like")
    suspend fun unlikeSegment(
        @Path("segment_id") segmentId: String,
    ): Response<Unit>

    /**
     * Three author sets share one shape: PUT adds an author, DELETE removes one, and GET pages the
     * set. The sets are muted-users, push-muted-users and push-favorite-users.
     */
    @PUT("/api/v1/stories/muted-users/{author_id}")
    suspend fun muteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    @DELETE("/api/v1/stories/muted-users/{author_id}")
    suspend fun unmuteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    /**
     * The list calls for these author sets set no Accept header, unlike most protobuf routes here,
     * and return the raw body for the caller to parse.
     */
    @GET("/api/v1/stories/muted-users")
    suspend fun getMutedStoryAuthors(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Adds an author to the push-muted set; unpushMuteStoryAuthor removes them from the same path.
     */
    @PUT("/api/v1/stories/push-muted-users/{author_id}")
    suspend fun pushMuteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    @DELETE("/api/v1/stories/push-muted-users/{author_id}")
    suspend fun unpushMuteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    @GET("/api/v1/stories/push-muted-users")
    suspend fun getPushMutedStoryAuthors(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Adds an author to the push-favorite set; unpushFavoriteStoryAuthor removes them from the
     * same path.
     */
    @PUT("/api/v1/stories/push-favorite-users/{author_id}")
    suspend fun pushFavoriteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    @DELETE("/api/v1/stories/push-favorite-users/{author_id}")
    suspend fun unpushFavoriteStoryAuthor(
        @Path("author_id") authorId: String,
    ): Response<Unit>

    @GET("/api/v1/stories/push-favorite-users")
    suspend fun getPushFavoriteStoryAuthors(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * Sends a JSON StoryPushSettingRequest to the profile notification setting path and returns
     * only a status.
     */
    @PUT("/api/v1/profile_settings/notification")
    suspend fun updateStoryPushSetting(
        @Body params: StoryPushSettingRequest,
    ): Response<Unit>

    /**
     * Audience lists support get all, create, delete, get one, rename through PATCH and set
     * members through PUT, all keyed by a String id in the path.
     */
    @GET("/api/v1/stories/audience-lists")
    @Headers("Accept: application/x-protobuf")
    suspend fun getAudienceLists(): Response<ResponseBody>

    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    /**
     * Sends a caller-encoded protobuf body and expects protobuf back.
     */
    @POST("/api/v1/stories/audience-lists")
    suspend fun createAudienceList(
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * Returns only a status; no protobuf Accept header is set.
     */
    @DELETE("/api/v1/stories/audience-lists/{id}")
    suspend fun deleteAudienceList(
        @Path("id") id: String,
    ): Response<Unit>

    @GET("/api/v1/stories/audience-lists/{id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getAudienceList(
        @Path("id") id: String,
    ): Response<ResponseBody>

    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    /**
     * PATCH on the list itself renames it, while setAudienceListMembers sends the member set in
     * one protobuf body with PUT on the members sub-path.
     */
    @PATCH("/api/v1/stories/audience-lists/{id}")
    suspend fun renameAudienceList(
        @Path("id") id: String,
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    @PUT("/api/v1/stories/audience-lists/{id}/members")
    suspend fun setAudienceListMembers(
        @Path("id") id: String,
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * The no-store request directive tells a configured OkHttp cache not to store the response.
     */
    @GET("/api/v2/notifications/push/{notification_id}")
    @Headers(
        "Accept: application/x-protobuf",
        "Cache-Control: no-store",
    )
    suspend fun getPushDetails(
        @Path("notification_id") id: String,
    ): Response<ResponseBody>

    /**
     * The caller encodes the event batch as protobuf, and a protobuf body is expected back.
     */
    @Headers(
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
    )
    @POST("/api/v2/events/batch")
    suspend fun ingestBatch(
        @Body batch: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * The v2 payment routes for create, confirm, status and resend-otp share one shape:
     * Accept-Language is passed per call, no-store is fixed, and the body is caller-encoded
     * protobuf.
     */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/create")
    suspend fun createPayment(
        @Header("Accept-Language") language: String,
        @Body request: okhttp3.RequestBody,
    ): Response<ResponseBody>

    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/confirm")
    suspend fun confirmPayment(
        @Header("Accept-Language") language: String,
        @Body request: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * Both ids default to null, and any null one is omitted; for example, getPaymentStatus("en",
     * orderId = "o1") queries only order_id.
     */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @GET("/api/v2/payments/status")
    suspend fun getPaymentStatus(
        @Header("Accept-Language") language: String,
        @Query("order_id") orderId: String? = null,
        @Query("transaction_id") transactionId: String? = null,
    ): Response<ResponseBody>

    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/resend-otp")
    suspend fun resendOtp(
        @Header("Accept-Language") language: String,
        @Body request: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * When the caller passes neither argument, the defaults send limit=3 and cursor=0_0. Passing
     * null explicitly drops that value from the query.
     */
    @GET("/api/v1/users/business/categories_accounts")
    fun getBusinessAccountCategoriesList(
        @Query("limit") limit: Int? = 3,
        @Query("cursor") cursor: String? = "0_0",
    ): Call<BusinessCategoriesResponse>

    /**
     * categoryId is nullable with no default; null leaves it out of the query.
     */
    @Headers("Accept: application/x-protobuf")
    @GET("/api/v2/business/accounts")
    suspend fun getBusinessAccounts(
        @Query("category_id") categoryId: String?,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    /**
     * A read done through POST so that the request can carry its protobuf body.
     */
    @Headers(
        "Accept: application/x-protobuf",
        "Content-Type: application/x-protobuf",
    )
    @POST("/api/v2/accounts/extras")
    suspend fun getAccountExtras(
        @Body body: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * Returns the signed-in account's level; getUserLevel asks for another user by String id.
     */
    @GET("/api/v1/levels/me")
    @Headers("Accept: application/x-protobuf")
    suspend fun getMyLevel(): Response<ResponseBody>

    @GET("/api/v1/levels/user/{user_id}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getUserLevel(
        @Path("user_id") userId: String,
    ): Response<ResponseBody>

    /**
     * Returns a Call, so nothing is sent until the caller runs execute or enqueue.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/activities/create")
    fun createActivity(@Body request: ActivityCreateRequest): Call<SuccessResponse>

    /**
     * type is nullable and dropped from the query when it is null.
     */
    @GET("/api/v2/activities")
    @Headers("Accept: application/x-protobuf")
    suspend fun getActivities(
        @Query("type") type: String?,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): Response<ResponseBody>

    @GET("/api/v1/activities/count")
    fun getActivitiesCount(): Call<ActivitiesCountResponse>

    @GET("/api/v2/activities/items/{activityId}")
    @Headers("Accept: application/x-protobuf")
    suspend fun getActivity(
        @Path("activityId") activityId: String,
    ): Response<ResponseBody>

    /**
     * addComment and addCommentReply both post JSON models and both answer with
     * AddCommentResponse.
     */
    @POST("/api/v1/comments/post_comment")
    fun addComment(@Body params: CommentParams): Call<AddCommentResponse>

    /**
     * postId is a Long query value. limit defaults to 10 and cursor to null, so getComments(5)
     * sends ?postId=5&limit=10.
     */
    @GET("/api/v1/comments/post_comments")
    fun getComments(
        @Query("postId") postId: Long,
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String? = null,
    ): Call<CommentsResponse>

    /**
     * Takes a String comment id and a smaller default limit of 3; the result type matches
     * getComments.
     */
    @GET("/api/v1/comments/comment_replies")
    fun getCommentReplies(
        @Query("commentId") commentId: String,
        @Query("limit") limit: Int = 3,
        @Query("cursor") cursor: String? = null,
    ): Call<CommentsResponse>

    /**
     * The tmcell confirm for a plain payment. The gift variant, confirmGiftPaymentOtp, uses the
     * gift/confirm path with the same types.
     */
    @POST("/api/v1/payments/tmcell/confirm")
    suspend fun confirmPaymentOtp(@Body params: PaymentOtpVerification?): Response<SuccessResponse>

    /**
     * Creates a gift purchase intent from a protobuf body. getPurchaseIntent and
     * confirmPurchaseIntent then address the intent by id in the path.
     */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/gifts/purchase-intents")
    suspend fun createPurchaseIntent(
        @Header("Accept-Language") language: String,
        @Body request: okhttp3.RequestBody,
    ): Response<ResponseBody>

    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @GET("/api/v2/gifts/purchase-intents/{intent_id}")
    suspend fun getPurchaseIntent(
        @Header("Accept-Language") language: String,
        @Path("intent_id") intentId: String,
    ): Response<ResponseBody>

    /**
     * Carries the intent id in the path as well as a protobuf body.
     */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/gifts/purchase-intents/{intent_id}/confirm")
    suspend fun confirmPurchaseIntent(
        @Header("Accept-Language") language: String,
        @Path("intent_id") intentId: String,
        @Body request: okhttp3.RequestBody,
    ): Response<ResponseBody>

    /**
     * Shares its path with sendGiftOtpCode; only the caller and the contents of PaymentCreateOtp
     * tell the two apart.
     */
    @POST("/api/v1/payments/tmcell/create")
    suspend fun sendOtpCode(@Body params: PaymentCreateOtp?): Response<PaymentOtpVerification>

    @POST("/api/v1/payments/tmcell/gift/confirm")
    suspend fun confirmGiftPaymentOtp(@Body params: PaymentOtpVerification?): Response<SuccessResponse>

    /**
     * A GET that sends no parameters and returns PaymentOtpVerification, like the create calls.
     */
    @GET("/api/v1/payments/tmcell/resend-otp")
    suspend fun resendOtpCode(): Response<PaymentOtpVerification>

    @POST("/api/v1/payments/tmcell/create")
    suspend fun sendGiftOtpCode(@Body params: PaymentCreateOtp?): Response<PaymentOtpVerification>

    /**
     * Sticker purchase and sticker gift each have a create and a confirm route. Unlike the tmcell
     * calls, their parameters are non-null.
     */
    @POST("/api/v1/stickers/create")
    suspend fun sendStickerBuyOtp(@Body params: PaymentCreateOtp): Response<PaymentOtpVerification>

    @POST("/api/v1/stickers/confirm")
    suspend fun confirmStickerBuy(@Body params: PaymentOtpVerification): Response<SuccessResponse>

    @POST("/api/v1/stickers/gift/create")
    suspend fun sendStickerGift(@Body params: PaymentCreateOtp): Response<PaymentOtpVerification>

    @POST("/api/v1/stickers/gift/confirm")
    suspend fun confirmStickerGift(@Body params: PaymentOtpVerification): Response<SuccessResponse>

    /**
     * Uses the same request and result types as sendOtpCode, posted to create-product with an
     * explicit JSON content type.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/payments/tmcell/create-product")
    suspend fun sendTargetOtpCode(@Body params: PaymentCreateOtp?): Response<PaymentOtpVerification>

    /**
     * limit defaults to 20 and cursor to null.
     */
    @GET("/api/v1/gifts")
    fun getMyGiftList(
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
    ): Call<GiftListResponse>

    /**
     * userId is an Int query value here, unlike the String path ids of the v2 routes.
     */
    @GET("/api/v1/gifts/user")
    fun getUserGiftList(
        @Query("userId") userId: Int,
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
    ): Call<GiftListResponse>

    /**
     * The id goes into the path, and the raw ResponseBody must be read or closed by the caller.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/gifts/activate/{id}")
    fun activatePremiumGift(@Path("id") id: Int?): Call<ResponseBody>

    @POST("/api/v1/auth/user-info")
    fun uploadProfileInfo(@Body params: UploadProfileInfo): Call<UploadProfileAvatarResponse>

    /**
     * updateUserInfo and changeUserProfileInfo post the same model to the same path; the second
     * also sets an explicit JSON content type.
     */
    @POST("/api/v1/profile/update-user-info")
    fun updateUserInfo(@Body params: ChangeUserProfileInfo): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @PATCH("/api/v1/profile/devices/change_locale")
    fun changeDeviceLocale(@Body params: ChangeDeviceLocal): Call<ChangeDeviceLocalResponse>

    @POST("/api/v1/comments/post_comment_reply")
    fun addCommentReply(@Body params: CommentReplyParams): Call<AddCommentResponse>

    /**
     * sendOtp, confirmOtp and removeContact all take the same Contacts model and target the
     * contacts routes.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/profile/contacts/send_otp")
    fun sendOtp(@Body params: Contacts): Call<SuccessResponse>

    /**
     * Guest unlock uses the same create-and-confirm pair of types as the other v1 purchase flows.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/payments/guest-unlock/create")
    suspend fun guestUnlockCreate(@Body params: PaymentCreateOtp): Response<PaymentOtpVerification>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/payments/guest-unlock/confirm")
    suspend fun guestUnlockConfirm(@Body params: PaymentOtpVerification): Response<SuccessResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/profile/contacts/confirm_otp")
    fun confirmOtp(@Body params: Contacts): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "/api/v1/profile/contacts", hasBody = true)
    fun removeContact(@Body params: Contacts): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @PUT("/api/v1/profile/social-medias")
    fun updateSocialMedias(@Body params: SocialContacts): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/payments/confirm/google-pay/business")
    fun confirmBusinessPayment(@Body buyBusinesRequest: BuyBusinesRequest): Call<DefaultResponse>

    /**
     * Fetches the account's own business data with no id; getUserBusinessInfo puts an Int id in
     * the path.
     */
    @GET("/api/v1/profile/business-data")
    fun getSelfBusinessInfo(): Call<BusinessAccountInfo>

    @GET("/api/v1/users/profile/business-data/{userID}")
    fun getUserBusinessInfo(@Path("userID") userId: Int): Call<BusinessAccountInfo>

    /**
     * updateWorkTime and updateWorkTimeStatus send the same WeekDay model to different paths.
     */
    @Headers("Content-Type: application/json")
    @PUT("/api/v1/profile/work-time")
    fun updateWorkTime(@Body params: WeekDay?): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @PUT("/api/v1/profile/work-time/status")
    fun updateWorkTimeStatus(@Body params: WeekDay?): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/profile/update-user-info")
    fun changeUserProfileInfo(@Body params: ChangeUserProfileInfo): Call<SuccessResponse>

    @GET("/api/v1/profile/subscription")
    fun getUserSubscriptionByType(@Query("type") type: String): Call<Subscriptions>

    /**
     * This path has no leading slash, so Retrofit appends it to the base URL's path, while the
     * leading-slash paths elsewhere start from the host root.
     */
    @GET("api/v1/payments/transactions")
    suspend fun fetchTransactions(): Response<TransactionList>

    /**
     * Returns v1 JSON offers. getSubscriptionOffers is the v2 protobuf route that takes language,
     * type and provider.
     */
    @GET("/api/v1/subscriptions/offers")
    suspend fun fetchSubscriptionsForLocal(@Query("type") type: String): Response<Payment>

    /**
     * Uses the same Accept-Language and no-store handling as the v2 payment routes; both query
     * values are required Strings.
     */
    @GET("/api/v2/subscriptions/offers")
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    suspend fun getSubscriptionOffers(
        @Header("Accept-Language") language: String,
        @Query("subscription_type") subscriptionType: String,
        @Query("provider") provider: String,
    ): Response<ResponseBody>

    @GET("/api/v1/profile/cancel-subscription")
    fun cancelSubscription(): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @PUT("/api/v1/profile/address")
    fun updateAddress(@Body params: Address?): Call<SuccessResponse>

    /**
     * getProfileSettings and getPrivacySettings both decode into PrivacySettingsResponse, from
     * different paths.
     */
    @GET("/api/v1/profile_settings/settings")
    fun getProfileSettings(): Call<PrivacySettingsResponse>

    @GET("/api/v1/profile_settings/privacy")
    fun getPrivacySettings(): Call<PrivacySettingsResponse>

    /**
     * The backup and privacy updates return a raw ResponseBody, which the caller must close.
     */
    @PUT("/api/v1/profile_settings/backup")
    fun updateBackupSettings(@Body params: BackupSettingsRequest): Call<ResponseBody>

    @PUT("/api/v1/profile_settings/privacy")
    fun updatePrivacySettings(@Body params: PrivacySettingsRequest): Call<ResponseBody>

    /**
     * Gender and birthday changes use PATCH and return DefaultResponse. The gift visibility and
     * hidden-status calls between them both take GiftPrivacySettings.
     */
    @Headers("Content-Type: application/json")
    @PATCH("/api/v1/profile/gender")
    fun updateGender(@Body updateGender: UpdateGender): Call<DefaultResponse>

    @Headers("Content-Type: application/json")
    @PATCH("/api/v1/gifts/visibility")
    fun updateGiftPrivacySettings(@Body params: GiftPrivacySettings): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @PATCH("/api/v1/profile/birthday")
    fun updateBirthDay(@Body updateBirthDay: UpdateBirthDay): Call<DefaultResponse>

    @Headers("Content-Type: application/json")
    @PATCH("/api/v1/gifts/hidden_status")
    fun updateHiddenStatus(@Body params: GiftPrivacySettings): Call<ResponseBody>

    /**
     * Post edits go through v1 JSON routes that carry the post inside the model rather than as a
     * path id.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/posts/update_description")
    fun updatePostDescription(@Body params: UpdatePostDescription): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/posts/update_settings")
    fun updatePostSettings(@Body params: UpdatePostSettings): Call<SuccessResponse>

    @DELETE("/api/v1/comments/{commentId}")
    fun deleteComment(@Path("commentId") commentId: String): Call<DeleteCommentResponse>

    /**
     * Declares no return type. With Retrofit's suspend support, a non-2xx status is thrown as
     * HttpException and any body is discarded.
     */
    @POST("/api/v1/comments/update_comment")
    suspend fun updateComment(@Body params: UpdateCommentRequest)

    /**
     * The defaults send limit=20 and cursor 0_0, the same cursor default as
     * getBusinessAccountCategoriesList.
     */
    @GET("/api/v1/profile/guests")
    fun getGuests(
        @Query("limit") limit: Int? = 20,
        @Query("cursor") cursor: String? = "0_0",
    ): Call<GuestsResponse>

    @GET("/api/v1/users/chat_data/{userId}")
    fun getChatData(@Path("userId") userId: Int): Call<ChatDataList>

    /**
     * Sends the uuids in a POST body, and the converter decodes the reply as a bare List.
     */
    @POST("/api/v1/users/get_birthdays")
    fun getContactsBirthday(@Body uuids: ContactsUUIDRequest): Call<List<ContactsBirthdayResponse>>

    /**
     * The avatar upload is split over two routes: this one posts UpdateProfileAvatar to
     * upload/init, and confirmAvatarUpload posts ConfirmAvatar to upload/confirm.
     */
    @POST("/api/v1/profile/avatar/upload/init")
    fun updateProfileAvatar(@Body params: UpdateProfileAvatar): Call<AvatarResponse>

    @POST("/api/v1/profile/avatar/upload/confirm")
    fun confirmAvatarUpload(@Body params: ConfirmAvatar): Call<UploadConfirmResponse>

    @GET("/api/v1/profile")
    fun getMyProfile(): Call<MyProfileData>

    @GET("/api/v1/profile/counts")
    fun getMyProfileCounts(): Call<ProfileCounts>

    /**
     * Paged by page number rather than cursor, with defaults of limit 12 and page 1.
     */
    @GET("/api/v1/user_recommendations")
    fun getMyRecommendations(
        @Query("limit") limit: Int = 12,
        @Query("page") page: Int = 1,
    ): Call<RecommendationUsers>

    /**
     * The dismissal is a GET keyed by user_id in the query.
     */
    @GET("/api/v1/user_recommendations/dismiss")
    fun declineRecommendedUser(@Query("user_id") userId: Int): Call<ResponseBody>

    /**
     * Null keys are omitted, so getUserProfileInfo(null, username = "a") sends only username=a.
     */
    @GET("/api/v1/users/profile/info")
    fun getUserProfileInfo(
        @Query("user_id") userId: Int?,
        @Query("username") username: String? = null,
        @Query("uuid") uuid: String? = null,
        @Query("shareId") shareId: String? = null,
    ): Call<ProfileData>

    /**
     * Accepts the same lookup keys as getUserProfileInfo except shareId.
     */
    @GET("/api/v1/users/profile/counts")
    fun getUserProfileCounts(
        @Query("user_id") userId: Int?,
        @Query("username") username: String? = null,
        @Query("uuid") uuid: String? = null,
    ): Call<ProfileCounts>

    @GET("/api/v1/users/profile/privacy-settings/{userID}")
    fun getUserPrivacySettings(@Path("userID") userId: Int?): Call<PrivacySettingsResponse>

    @GET("/api/v1/profile/guests/{userId}")
    fun getGuestById(@Path("userId") id: Int): Call<GuestSingleResponse>

    /**
     * Unlike most lists here, the cursor is an Int. limit defaults to 10, and a null cursor is
     * omitted.
     */
    @GET("/api/v1/profile/get-user-blocks")
    fun getUserBlocks(
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: Int? = null,
    ): Call<BlockedUsersResponse>

    /**
     * Block and unblock use separate request models and both return SuccessResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/profile/block")
    fun blockUser(@Body params: BlockUserRequest): Call<SuccessResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/profile/unblock")
    fun unblockUser(@Body params: UnblockUserRequest): Call<SuccessResponse>

    @GET("/api/v1/profile/avatar/delete")
    fun deleteAvatar(): Call<SuccessResponse>

    /**
     * Maps an Int user id to a uuid through the query string.
     */
    @GET("/api/v1/profile/get-uuid-by-id")
    fun getUuidByUserId(@Query("userId") userId: Int): Call<UuidResponse>

    /**
     * Posts a ReportUserRequest, while the complaint calls below post a ComplaintRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/report/report")
    fun reportUser(@Body params: ReportUserRequest?): Call<SuccessResponse>

    @GET("/api/v1/report/get-report-categories")
    fun getReportCategories(): Call<UserReportCategoriesResponse>

    /**
     * type is an Int query value, and the result is a bare List of ComplaintCategory.
     */
    @GET("/api/v1/report/categories/all")
    fun getReportCategoriesByType(@Query("type") type: Int): Call<List<ComplaintCategory>>

    /**
     * The three complaint calls share ComplaintRequest and DefaultResponse and differ only by
     * path: user, post or comment.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/report/user")
    fun complaintUser(@Body complaintRequest: ComplaintRequest): Call<DefaultResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/report/post")
    fun complaintPost(@Body complaintRequest: ComplaintRequest): Call<DefaultResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/report/comment")
    fun complaintComment(@Body complaintRequest: ComplaintRequest): Call<DefaultResponse>

    /**
     * The unread indicator for system notifications; setReadSystemNotifications posts
     * ReadSystemNotifications to mark entries read.
     */
    @GET("/api/v1/notifications/system/indicator")
    fun getSystemNotificationsUnreadCount(): Call<SystemNotificationsUnreadCount>

    /**
     * The user's social notifications (follows, reactions, comments, activities), newest first; a
     * null cursor gives the first page, otherwise the id of the last notification already shown.
     */
    @GET("/api/v1/notifications")
    fun notifications(@Query("cursor") cursor: String? = null): Call<NotificationsResponse>

    /**
     * cursor defaults to null, and a null cursor is left out of the query.
     */
    @GET("/api/v1/notifications/system")
    fun systemNotifications(@Query("cursor") cursor: String? = null): Call<SystemNotificationsResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/notifications/system/set_to_read")
    fun setReadSystemNotifications(@Body params: ReadSystemNotifications?): Call<SuccessResponse>

    /**
     * subscribe, unSubscribe and deleteFollower all take SubscribeParams and return only a status;
     * deleteFollower alone sets no explicit JSON header.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/followers/subscribe")
    suspend fun subscribe(@Body params: SubscribeParams): Response<Unit>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/followers/unsubscribe")
    suspend fun unSubscribe(@Body params: SubscribeParams): Response<Unit>

    @POST("/api/v1/followers/delete_follower")
    suspend fun deleteFollower(@Body params: SubscribeParams): Response<Unit>

    @GET("/api/v1/categories/business")
    fun businessCategories(): Call<CategoriesResponse>

    /**
     * Sends the chosen business category with PATCH and returns DefaultResponse.
     */
    @PATCH("/api/v1/profile/business/category")
    fun setSelectedCategory(@Body params: SelectBusinessCategory): Call<DefaultResponse>

    /**
     * This path has no leading slash, so it resolves against the base URL's path; limit defaults
     * to 5.
     */
    @GET("api/v1/stickers/banners")
    fun fetchStickerBanners(
        @Query("limit") limit: Int = 5,
    ): Call<BannerResponse>

    /**
     * Sticker packs can be fetched by Int id or by name, and both return StickerByNameResponse.
     */
    @GET("/api/v1/stickers/pack/by_id/{id}")
    fun getStickerPackById(@Path("id") id: Int): Call<StickerByNameResponse>

    @GET("/api/v1/stickers/my_packs")
    fun fetchMyStickers(
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String? = null,
    ): Call<StickerResponse>

    /**
     * cursor has no default here, so callers pass it even when it is null.
     */
    @GET("/api/v1/stickers/popular_packs")
    @Headers("Content-Type: application/json")
    fun fetchPopularStickers(
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String?,
    ): Call<StickerResponse>

    /**
     * packType and search are omitted when null, and search is sent under the name searchInput.
     */
    @GET("/api/v1/stickers/packs_by_type")
    @Headers("Content-Type: application/json")
    fun fetchStickersByType(
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String?,
        @Query("packType") packType: String?,
        @Query("searchInput") search: String?,
    ): Call<StickerResponse>

    @GET("/api/v1/stickers/pack/by_name/{packName}")
    fun getStickerPackByName(@Path("packName") packName: String): Call<StickerByNameResponse>

    /**
     * Adding and deleting a pack are POST and DELETE on the user pack path, each decoding a bare
     * Boolean. This POST path has no leading slash, so it resolves against the base URL's path.
     */
    @POST("api/v1/stickers/pack/user/{packId}")
    fun addStickerPack(@Path("packId") packId: Int): Call<Boolean>

    @DELETE("/api/v1/stickers/pack/user/{packId}")
    fun deleteStickerPack(@Path("packId") packId: Int): Call<Boolean>

    /**
     * The same time-zone path takes PUT for the update and GET for the list.
     */
    @Headers("Content-Type: application/json")
    @PUT("/api/v1/profile/work-time/time-zone")
    fun updateTimeZone(@Body params: TimeZone?): Call<SuccessResponse>

    @GET("/api/v1/profile/work-time/time-zone")
    fun getTimeZones(): Call<TimeZonesList>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/shares/generate")
    fun generateShareId(@Body params: GenerateShareParams): Call<GenerateShareResponse>

    /**
     * Activity unlock uses the create-and-confirm pair of PaymentCreateOtp and
     * PaymentOtpVerification.
     */
    @POST("/api/v1/payments/activity-unlock/create")
    suspend fun unlockActivityCreate(@Body params: PaymentCreateOtp): Response<PaymentOtpVerification>

    @POST("/api/v1/payments/activity-unlock/confirm")
    suspend fun unlockActivityConfirm(@Body params: PaymentOtpVerification): Response<SuccessResponse>

    /**
     * The backup enable, disable, key and status calls are all GETs that return types from the
     * signalservice backup package.
     */
    @GET("/api/v1/backup/enable")
    fun enableCloudBackup(): Call<BackupEnableResponse>

    @GET("/api/v1/backup/disable")
    fun disableCloudBackup(): Call<BackupDisableResponse>

    @GET("/api/v1/backup/get-encrypted-key")
    fun getBackupGeneratedKey(): Call<BackupGenerateKeyResponse>

    @GET("/api/v1/backup/get-status")
    fun fetchLastBackupInfo(): Call<BackupGetStatusResponse>

    /**
     * Targeting audiences support fetching one by Int id, a paged list, a Boolean check, create,
     * edit and delete.
     */
    @GET("/api/v1/targeting/get_one_audience/{id}")
    fun getOneAudience(@Path("id") id: Int): Call<AudienceResponse>

    /**
     * limit must be given, while cursor defaults to null.
     */
    @GET("/api/v1/targeting/get_user_audiences")
    fun fetchCreatedAudiences(
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String? = null,
    ): Call<AudienceResponse>

    @GET("/api/v1/targeting/has_audience")
    fun checkAudiences(): Call<Boolean>

    /**
     * Create and edit send different models, CreateAudience and Audience, and both return a raw
     * body.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/targeting/create_audience")
    fun createAudience(@Body params: CreateAudience): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/targeting/edit_audience")
    fun editAudience(@Body params: Audience): Call<ResponseBody>

    @GET("/api/v1/targeting/configs")
    fun fetchBudgetConfigs(): Call<BudgetConfigsResponse>

    @GET("/api/v1/targeting/locations")
    fun fetchAudienceLocations(): Call<CountriesList>

    /**
     * Takes the Int id in the path and sends no body.
     */
    @DELETE("/api/v1/targeting/delete_audience/{id}")
    @Headers("Content-Type: application/json")
    fun deleteAudience(@Path("id") id: Int): Call<ResponseBody>

    /**
     * Paged like the audiences: limit is required and cursor is optional.
     */
    @GET("/api/v1/targeting/campaigns")
    fun fetchCampaigns(
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String? = null,
    ): Call<CampaignsResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/targeting/create_campaign")
    fun createCampaign(@Body params: CreateCampaign): Call<ResponseBody>

    /**
     * Returns ads as protobuf. Impressions and clicks are posted as TargetAnalyticRequest to the
     * ad_interaction impression and click paths.
     */
    @GET("/api/v2/targeting/ads")
    @Headers("Accept: application/x-protobuf")
    suspend fun getTargetAds(@Query("limit") limit: Int): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/targeting/ad_interaction/impression")
    fun viewedTarget(@Body params: TargetAnalyticRequest): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/targeting/ad_interaction/click")
    fun clickedTarget(@Body params: TargetAnalyticRequest): Call<ResponseBody>

    /**
     * The caller supplies both the body and its content type, since no header is fixed here.
     */
    @POST("/api/v1/contacts/syncAll")
    fun syncContacts(@Body body: okhttp3.RequestBody): Call<ResponseBody>

    /**
     * The result type is written out in full because it lives outside the imported model packages.
     */
    @GET("/api/v1/miniapps/{appId}/launch")
    fun launchMiniApp(@Path("appId") appId: String): Call<org.elvefen.mini_app.model.MiniAppResponse>

    /**
     * Returns the model directly, so a non-2xx status throws HttpException instead of coming back
     * in a Response. This packs path ends in a slash.
     */
    @GET("/api/v1/super-likes/packs/")
    suspend fun getSuperLikeTariffs(): SuperLikeGetPackagesResponse

    @GET("/api/v1/super-likes/balance")
    suspend fun getSuperLikeBalance(): SuperLikeBalanceResponse

    @GET("/api/v1/super-likes/posts/{post_id}/top")
    suspend fun getSuperLikeDonators(
        @Path("post_id") postId: Long? = null,
    ): SuperLikeDonatorListResponse

    /**
     * postId is a Long path segment.
     */
    @GET("/api/v1/super-likes/posts/{postId}/packs")
    suspend fun getSuperLikePackages(
        @Path("postId") postId: Long,
    ): SuperLikeGetPackagesResponse

    /**
     * Spending and converting go through Call with JSON bodies.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/super-likes/spend")
    fun sendSuperLike(@Body params: SuperLikeSendRequest): Call<SuperLikeSendResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/super-likes/convert")
    fun convertSuperLike(@Body params: SuperLikeConvertRequest): Call<SuperLikeConvertResponse>

    /**
     * filter and limit are required, and a null cursor is omitted.
     */
    @GET("/api/v1/super-likes/transactions")
    suspend fun getSuperLikeTransactions(
        @Query("filter") filter: String,
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String?,
    ): Response<SuperLikeTransactionsResponse>

    /**
     * Deletes one transaction by Long id; the raw body must be read or closed by the caller.
     */
    @DELETE("/api/v1/super-likes/transactions/{id}")
    suspend fun deleteTransaction(
        @Path("id") id: Long,
    ): Response<ResponseBody>
}
