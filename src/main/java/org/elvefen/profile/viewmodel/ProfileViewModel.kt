/*
 * Holds the LiveData for a profile screen and fills it from ProfileRepository and
 * ContentFeedRepository, posting any request failure to the base error LiveData. The content tabs
 * share one paging routine, loadPage, which keeps a cursor, a has-more flag, an in-flight flag and
 * a generation counter. refreshLoadData resets these so the next load call starts over, and
 * bumping the generation makes any page still in flight be dropped. Blocked users page separately
 * with their own integer cursor and build up one list. Gifts and privacy settings are single
 * requests whose results are posted as they arrive.
 */
package org.elvefen.profile.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.repository.ContentFeedRepository
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.GiftListResponse
import org.elvefen.request.models.GiftPrivacySettings
import org.elvefen.request.models.PrivacySettingsRequest
import org.elvefen.request.models.PrivacySettingsResponse
import org.elvefen.request.models.ProfileCounts
import org.elvefen.request.models.ProfileData

/**
 * One profile, one of its tabs (posts, videos, reposts, collections or gifts) and the blocked-users
 * list. Each tab has its own instance, so the paging cursor below belongs to that tab only.
 */
class ProfileViewModel(
    val repository: ProfileRepository,
    private val feedRepository: ContentFeedRepository,
    private val stateStore: ContentStateStore,
) : BaseViewModel() {

    val profileData = MutableLiveData<ProfileData>()
    /**
     * The mutable holder is internal, and profileCounts below returns this same object rather than
     * a read-only view.
     */
    internal val _profileCounts = MutableLiveData<ProfileCounts>()
    val profileCounts get() = _profileCounts

    /** Each value is one page; the first page after a refresh is marked by forceOnline. */
    val posts = MutableLiveData<ArrayList<Post>>()
    /**
     * Set only from a first page, whether of content or of gifts, so a later empty page never
     * turns the empty state on.
     */
    val emptyState = MutableLiveData<Boolean>()
    /**
     * Nullable because the repository's gift response is posted as it comes, null included.
     */
    val giftList = MutableLiveData<GiftListResponse?>()
    val privacySettings = MutableLiveData<PrivacySettingsResponse?>()
    val blockedUsers = MutableLiveData<ArrayList<ProfileData>>()

    /** Set when the next page starts the list again instead of extending it. */
    var forceOnline = false

    /** Cursor of the next page, handed on to the screens that continue the list. */
    var contentCursor: String? = null
        private set
    /**
     * Turns false once a page reports hasMore false; after that loadPage requests nothing until
     * refreshLoadData.
     */
    private var hasMore = true
    /**
     * Guards against a second page request while one is in flight, so repeated scroll triggers
     * cannot fetch the same cursor twice.
     */
    private var pageLoading = false
    /**
     * Bumped by refreshLoadData; a page whose captured generation no longer matches is discarded
     * when it arrives.
     */
    private var pageGeneration = 0
    /**
     * Null asks for the first page of blocked users; the response's cursor is stored here for the
     * next call.
     */
    private var blockedCursor: Int? = null
    private var blockedHasMore = true

    /**
     * Both requests run one after the other in a single IO coroutine, so the counts request starts
     * only after the profile request returns; the first call takes shareId before uuid.
     */
    fun loadProfile(id: Int?, username: String?, uuid: String?, shareId: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            loadProfileRequest(id, username, shareId, uuid)
            loadProfileCountsRequest(id, username, uuid)
        }
    }

    /**
     * All these loaders share contentCursor, so on one instance only one kind of list may be paged
     * until refreshLoadData.
     */
    fun loadMyPosts() = loadPage { cursor -> feedRepository.getMyContent(ContentType.POST, PAGE_SIZE, cursor) }

    fun loadPosts(userId: Int) =
        loadPage { cursor -> feedRepository.getUserContent(ContentType.POST, userId, PAGE_SIZE, cursor) }

    fun loadMyReels() = loadPage { cursor -> feedRepository.getMyVideos(PAGE_SIZE, cursor) }

    fun loadReels(userId: Int) = loadPage { cursor -> feedRepository.getUserVideos(userId, PAGE_SIZE, cursor) }

    fun loadMyReposts() = loadPage { cursor -> feedRepository.getMyReposts(PAGE_SIZE, cursor) }

    fun loadUserReposts(userId: Int) =
        loadPage { cursor -> feedRepository.getUserReposts(userId, PAGE_SIZE, cursor) }

    /**
     * The collections call takes the cursor before the page size, unlike the other feed calls.
     */
    fun loadCollections() = loadPage { cursor -> feedRepository.getCollections(cursor, PAGE_SIZE) }

    /**
     * Loads the page after contentCursor; nothing is requested once the last page has come.
     * Posts deleted on this device are left out of the page.
     */
    private fun loadPage(fetch: suspend (cursor: String?) -> ContentPage) {
        if (!hasMore || pageLoading) return
        pageLoading = true
        // Cursor and generation are captured before the coroutine starts, so a refresh during the
        // request can be detected when the page returns.
        val cursor = contentCursor
        val generation = pageGeneration
        // Runs on viewModelScope's main dispatcher, so the paging fields are touched on one
        // thread; only the fetch itself is moved to IO.
        viewModelScope.launch {
            loading.postValue(true)
            try {
                val page = withContext(Dispatchers.IO) { fetch(cursor) }
                // Example: generation 0 is captured, refreshLoadData makes it 1, and the old page
                // then arrives and is thrown away. The finally block still clears loading.
                if (generation != pageGeneration) return@launch
                contentCursor = page.nextCursor
                hasMore = page.hasMore
                // Posts marked deleted in the state store are removed, and each remaining post is
                // replaced by what applyOverrides returns.
                val items = page.posts
                    .filter { !stateStore.isDeleted(it.id) }
                    .map { stateStore.applyOverrides(it) }
                // A null captured cursor means this is the first page. If its three posts were all
                // deleted locally, items is empty and emptyState becomes true.
                if (cursor == null) emptyState.postValue(items.isEmpty())
                posts.postValue(ArrayList(items))
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                // Only the current generation clears the guard, so a stale request cannot clear
                // pageLoading for a load started after a refresh.
                if (generation == pageGeneration) pageLoading = false
                loading.postValue(false)
            }
        }
    }

    /** The next load starts from the first page and replaces what is shown. */
    fun refreshLoadData() {
        // Nothing is loaded here; the caller must call a load method next, and that load starts
        // from the first page.
        contentCursor = null
        hasMore = true
        pageGeneration++
        pageLoading = false
        // Left set by this method; readers of posts decide when the replacement has been applied.
        forceOnline = true
    }

    fun getMyProfileGiftList(cursor: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getMyGiftList(cursor)
                // A null cursor marks the first gift page; a null response or an empty gift list
                // both count as empty.
                if (cursor == null) emptyState.postValue(response?.gifts.isNullOrEmpty())
                giftList.postValue(response)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun getUserProfileGiftList(userId: Int, cursor: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getUserGiftList(userId, cursor)
                if (cursor == null) emptyState.postValue(response?.gifts.isNullOrEmpty())
                giftList.postValue(response)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Own and other users' settings are posted into the same privacySettings LiveData, so the last
     * reply wins.
     */
    fun getPrivacySettings() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                privacySettings.postValue(repository.getPrivacySettings())
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun getUserPrivacyParams(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                privacySettings.postValue(repository.getUserPrivacySettings(userId))
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Only a failure is reported; privacySettings is not reloaded after a successful update.
     */
    fun updatePrivacySettings(params: PrivacySettingsRequest) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.updatePrivacySettings(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun updateGiftPrivacySettings(params: GiftPrivacySettings) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.updateGiftPrivacySettings(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun updateHiddenStatus(params: GiftPrivacySettings) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.updateHiddenStatus(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * The id is passed on as given, null included.
     */
    fun activateGiftPremium(id: Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.activatePremiumGift(id)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /** Asks the profile's user for leave to message them; the profile then holds the request as waiting (1). */
    fun sendMessageRequest(data: ProfileData) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The status is changed only after the request returns without throwing. It
                // changes the caller's ProfileData object in place and is not posted to
                // profileData.
                repository.sendMessageRequest(data.id.toLong())
                data.messageRequestStatus = 1
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /** Loads the next page of blocked users and appends it to blockedUsers. */
    fun loadBlockedUsers() {
        // Stops once a response has ended the list; there is no reset for the blocked-users
        // paging.
        if (!blockedHasMore) return
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)
            try {
                val response = repository.getUserBlocks(blockedCursor)
                val users = response?.users.orEmpty()
                blockedCursor = response?.cursor
                // A null or zero cursor ends paging. For example, cursor 40 makes the next call
                // start at 40, while cursor 0 stops further requests.
                blockedHasMore = (response?.cursor ?: 0) != 0
                // Appends to the list already held, or to a new list for the first page, and posts
                // that same list back.
                val current = blockedUsers.value ?: arrayListOf()
                current.addAll(users)
                blockedUsers.postValue(current)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    companion object {
        /**
         * Page size passed to every content feed request.
         */
        private const val PAGE_SIZE = 21
    }
}
