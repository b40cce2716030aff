package org.elvefen.profile.repository

import android.content.SharedPreferences
import clientapi.followers.v1.FollowerListResponse
import clientapi.followers.v1.FollowingListResponse
import org.elvefen.data.mapper.toProfile
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.BlockedUsersResponse
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.ContactsUUIDRequest
import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.GenerateShareResponse
import org.elvefen.request.models.GiftListResponse
import org.elvefen.request.models.GiftPrivacySettings
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.PrivacySettingsRequest
import org.elvefen.request.models.PrivacySettingsResponse
import org.elvefen.request.models.ProfileCounts
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.SendRequestForMessageAnswerParams
import org.elvefen.request.models.SendRequestForMessageParams
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.SubscribeParams
import org.elvefen.request.models.TrendingParams
import org.elvefen.request.models.SuccessResponse
import org.elvefen.request.models.UpdateBirthDay
import org.elvefen.request.models.UpdateGender
import org.elvefen.request.models.UsersResponse
import retrofit2.Call

/**
 * The signed-in user's profile (kept in the my_profile table, its membership types in memory and
 * its username in the analytics preferences, for the explore tab's QR button) and the profile
 * calls made about other users. Failures are rethrown, so callers catch them.
 */
class ProfileRepository(
    private val api: SocialV2Api,
    private val socialApi: SocialApi,
    private val socialDatabase: SocialDatabase,
    private val analyticsPrefs: SharedPreferences,
) {

    /** Membership types of the last profile loaded or read from the database; null until then. */
    @Volatile
    private var membershipTypes: List<MembershipType>? = null

    private fun <T> Call<T>.bodyOrThrow(): T? = when (val result = executeAndWrap(this)) {
        is ApiResult.Success -> result.data
        is ApiResult.Error -> throw result.e
    }

    fun getMembershipTypes(): List<MembershipType>? = membershipTypes

    /**
     * Without refresh the stored profile is used when there is one; otherwise the profile is
     * fetched and replaces the stored row.
     */
    suspend fun getMyProfile(refresh: Boolean): MyProfileData {
        if (!refresh) {
            getStoredProfile()?.let { return it }
        }
        val profile = api.getMyProfile().bodyOrThrow() ?: throw IllegalStateException("Empty profile response")
        profile.cacheDate = System.currentTimeMillis()
        socialDatabase.socialDao().deleteSelfProfiles()
        socialDatabase.socialDao().insertSelfProfile(profile)
        membershipTypes = profile.membershipTypes
        analyticsPrefs.edit().putString("username", profile.username).apply()
        return profile
    }

    /** The stored profile, fetched first when none is stored; null when neither is to be had. */
    suspend fun getMyProfileWithDb(): MyProfileData? =
        getStoredProfile() ?: runCatching { getMyProfile(true) }.getOrNull()

    private suspend fun getStoredProfile(): MyProfileData? {
        // An empty table gives null; a failed read is taken as none stored.
        val stored: MyProfileData? = runCatching { socialDatabase.socialDao().getSelfProfile() }.getOrNull()
        if (stored != null) membershipTypes = stored.membershipTypes
        return stored
    }

    suspend fun updateMyProfile(myProfileData: MyProfileData) {
        socialDatabase.socialDao().updateSelfProfile(myProfileData)
        membershipTypes = myProfileData.membershipTypes
    }

    fun getMyProfileCounts(): ProfileCounts =
        api.getMyProfileCounts().bodyOrThrow() ?: throw IllegalStateException("Empty counts response")

    fun updateBirthDay(updateBirthDay: UpdateBirthDay) {
        api.updateBirthDay(updateBirthDay).bodyOrThrow()
    }

    fun updateGender(updateGender: UpdateGender) {
        api.updateGender(updateGender).bodyOrThrow()
    }

    suspend fun subscribe(params: SubscribeParams) {
        val response = api.subscribe(params)
        if (!response.isSuccessful) throw RuntimeException("subscribe failed: HTTP ${response.code()}")
    }

    suspend fun unSubscribe(params: SubscribeParams) {
        val response = api.unSubscribe(params)
        if (!response.isSuccessful) throw RuntimeException("unsubscribe failed: HTTP ${response.code()}")
    }

    suspend fun getRecommendationUsers(userId: Int?): SocialResponse<UsersResponse> =
        socialApi.getRecommendationUsers(userId)

    /** One page of the users trending over params.time_interval, for the trending lists. */
    suspend fun getTrendingUsers(params: TrendingParams): SocialResponse<ArrayList<ProfileData>> =
        socialApi.getTrendingUsers(params)

    fun getPrivacySettings(): PrivacySettingsResponse? = api.getPrivacySettings().bodyOrThrow()

    fun getUserPrivacySettings(userId: Int?): PrivacySettingsResponse? =
        api.getUserPrivacySettings(userId).bodyOrThrow()

    fun updatePrivacySettings(params: PrivacySettingsRequest) {
        api.updatePrivacySettings(params).bodyOrThrow()
    }

    fun getMyGiftList(cursor: String?): GiftListResponse? = api.getMyGiftList(cursor = cursor).bodyOrThrow()

    fun getUserGiftList(userId: Int, cursor: String?): GiftListResponse? =
        api.getUserGiftList(userId, cursor = cursor).bodyOrThrow()

    fun activatePremiumGift(id: Int?) {
        api.activatePremiumGift(id).bodyOrThrow()
    }

    fun updateGiftPrivacySettings(params: GiftPrivacySettings) {
        api.updateGiftPrivacySettings(params).bodyOrThrow()
    }

    fun updateHiddenStatus(params: GiftPrivacySettings) {
        api.updateHiddenStatus(params).bodyOrThrow()
    }

    fun getUserBlocks(cursor: Int?): BlockedUsersResponse? = api.getUserBlocks(cursor = cursor).bodyOrThrow()

    fun getUserProfileInfo(
        id: Int? = null,
        username: String? = null,
        uuid: String? = null,
        shareId: String? = null,
    ): ProfileData? = api.getUserProfileInfo(id, username, uuid, shareId).bodyOrThrow()

    fun getUserProfileCounts(id: Int? = null, username: String? = null, uuid: String? = null): ProfileCounts? =
        api.getUserProfileCounts(id, username, uuid).bodyOrThrow()

    fun generateShareId(params: GenerateShareParams): GenerateShareResponse? =
        api.generateShareId(params).bodyOrThrow()

    suspend fun sendMessageRequest(userId: Long): SocialResponse<SuccessResponse> =
        socialApi.sendMessageRequest(SendRequestForMessageParams(userId))

    suspend fun allowMessage(id: Long): SocialResponse<SuccessResponse> =
        socialApi.allowMessageRequest(SendRequestForMessageAnswerParams(id))

    suspend fun denyMessage(id: Long): SocialResponse<SuccessResponse> =
        socialApi.denyMessageRequest(SendRequestForMessageAnswerParams(id))

    /**
     * One page of the followers of the user userId (mine when null), or with following of those
     * they follow, and the cursor of the next page (null after the last).
     */
    suspend fun getFollowList(userId: Int?, following: Boolean, cursor: String?): Pair<List<ProfileData>, String?> {
        val id = userId?.toString()
        val response = when {
            id == null && following -> api.getFollowing(cursor, FOLLOW_PAGE_SIZE)
            id == null -> api.getFollowers(cursor, FOLLOW_PAGE_SIZE)
            following -> api.getUserFollowing(id, cursor, FOLLOW_PAGE_SIZE)
            else -> api.getUserFollowers(id, cursor, FOLLOW_PAGE_SIZE)
        }
        val page = response.decodeProto {
            if (following) FollowingListResponse.ADAPTER.decode(it).let { r -> r.users to r.cursor }
            else FollowerListResponse.ADAPTER.decode(it).let { r -> r.users to r.cursor }
        }
        val (users, next) = when (page) {
            is ClientApiResult.Success -> page.data
            is ClientApiResult.Error -> throw page.toException()
        }
        return users.mapNotNull { user ->
            user.toProfile()?.let {
                ProfileData(id = it.numericId ?: 0, profileName = it.profileName, username = it.username, avatar = it.avatar,
                    isSubscribed = it.isSubscribed, isSelf = it.isSelf, membershipTypes = it.membershipTypes)
            }
        } to next.ifEmpty { null }
    }

    /** The message requests sent to me, each user carrying its request's id and status. */
    suspend fun getMessageRequests(): List<ProfileData> = socialApi.getMessageRequests().orThrow().items.orEmpty()
        .mapNotNull { it.user?.copy(messageRequestId = it.id.toInt(), messageRequestStatus = it.status) }

    /** The message requests I sent, each user carrying its request's id and status. */
    suspend fun getSentMessageRequests(): List<ProfileData> = socialApi.getSentMessageRequests().orThrow().items.orEmpty()
        .mapNotNull { it.user?.copy(messageRequestId = it.id.toInt(), messageRequestStatus = it.status) }

    private fun <T> SocialResponse<T>.orThrow(): T =
        data.takeIf { success } ?: throw Exception(error?.message)

    /**
     * Today's birthdays among the given contacts replace the stored ones of other days.
     */
    suspend fun getContactsBirthday(request: ContactsUUIDRequest, currentDay: String) {
        val contacts = api.getContactsBirthday(request).bodyOrThrow().orEmpty()
        socialDatabase.contactsBirthdayDao()
            .insertNewContactsAndDeleteOld(contacts.map { it.copy(insertedTime = currentDay) }, currentDay)
    }

    suspend fun getAllBirthdayContacts(currentDay: String): List<ContactsBirthdayResponse> =
        socialDatabase.contactsBirthdayDao().getAllBirthdayContacts(currentDay)

    suspend fun getBirthdayContactByUUID(uuid: String, currentDay: String): ContactsBirthdayResponse? =
        socialDatabase.contactsBirthdayDao().getBirthdayContactByUUID(uuid, currentDay)

    /**
     * From a chat the uuid names the chat room; otherwise it names the contact. A null uuid
     * cancels nothing.
     */
    suspend fun cancelBirthdayContact(uuid: String?, isChat: Boolean) {
        if (uuid == null) return
        if (isChat) {
            socialDatabase.contactsBirthdayDao().cancelBirthdayChatByUUID(uuid)
        } else {
            socialDatabase.contactsBirthdayDao().cancelBirthdayByUUID(uuid)
        }
    }

    private companion object {
        const val FOLLOW_PAGE_SIZE = 20
    }
}
