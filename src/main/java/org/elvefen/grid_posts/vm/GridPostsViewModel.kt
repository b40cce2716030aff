package org.elvefen.grid_posts.vm

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.repository.ContentFeedRepository
import org.elvefen.grid_posts.repository.GridPostsRepository
import org.elvefen.users.mapper.toRecommendationUser
import org.elvefen.users.model.RecommendationUser
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.recipients.ContactNameLookup

/**
 * The explore grid: pages of recommended posts (GET /api/v2/grid) and the recommended users of
 * its header.
 *
 * [posts] carries one page at a time, which the screen appends; after [refresh] it carries the
 * first page again with [forceOnline] set, so the screen replaces its list instead. The loaded
 * posts, their cursor and the scroll state are kept in the [GridPostsRepository] when the view
 * goes, so a new view starts where the old one was.
 */
class GridPostsViewModel(
    private val repository: GridPostsRepository,
    private val contentFeedRepository: ContentFeedRepository,
) : BaseViewModel() {

    companion object {
        private const val PAGE_SIZE = 30
    }

    val posts = MutableLiveData<ArrayList<Post>>()

    /**
     * Set by [refresh] and by a cached load for the posts that replace the list; the screen
     * clears it once applied.
     */
    var forceOnline: Boolean = false

    /**
     * Cursor of the next page; null until the first page arrived.
     */
    var nextCursor: String? = null
        private set

    private var endReached = false
    private var pageLoading = false
    private var pageRequest = 0

    private val _recommendationUsers = MutableStateFlow<List<UserViewItem>>(emptyList())
    val recommendationUsers: StateFlow<List<UserViewItem>> = _recommendationUsers.asStateFlow()

    /**
     * First load of a view: the cached grid when there is one, else the first page. The
     * recommended users are fetched each time.
     */
    fun loadData() {
        viewModelScope.launch {
            val cached = repository.getCachedGrid()
            if (cached.posts.isNotEmpty()) {
                nextCursor = cached.nextCursor
                endReached = cached.nextCursor == null
                forceOnline = true
                posts.value = ArrayList(cached.posts)
            } else {
                loadPosts()
            }
        }
        loadRecommendationUsers()
    }

    /**
     * Next page; ignored while a page is loading or after the last one.
     */
    fun loadPosts() {
        if (pageLoading || endReached) return
        fetchPage(cursor = nextCursor, replace = false)
    }

    fun refresh() {
        endReached = false
        fetchPage(cursor = null, replace = true)
        loadRecommendationUsers()
    }

    private fun fetchPage(cursor: String?, replace: Boolean) {
        pageLoading = true
        loading.value = true
        val request = ++pageRequest
        viewModelScope.launch {
            try {
                val page = withContext(Dispatchers.IO) {
                    contentFeedRepository.getRecommendations(ContentType.POST, PAGE_SIZE, cursor)
                }
                if (request != pageRequest) return@launch
                nextCursor = page.nextCursor
                endReached = !page.hasMore
                if (replace) forceOnline = true
                posts.value = ArrayList(page.posts)
            } catch (e: Exception) {
                error.value = e
            } finally {
                if (request == pageRequest) {
                    pageLoading = false
                    loading.value = false
                }
            }
        }
    }

    private fun loadRecommendationUsers() {
        viewModelScope.launch {
            try {
                val users = withContext(Dispatchers.IO) {
                    repository.getRecommendationUsers().data.orEmpty().map {
                        it.toRecommendationUser(ContactNameLookup.systemContactName(it.uuid))
                    }
                }
                _recommendationUsers.value = users
            } catch (e: Exception) {
                error.value = e
            }
        }
    }

    /**
     * The user leaves the header at once; the server is told afterwards.
     */
    fun declineRecommendedUser(userId: Int) {
        _recommendationUsers.value = _recommendationUsers.value.filterNot {
            it is RecommendationUser && it.recommended?.userId == userId
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.declineRecommendedUser(userId)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    suspend fun restoreRecyclerViewState(): Parcelable? =
        if (repository.stateInitialized()) repository.restoreRecyclerViewState() else null

    /**
     * Keeps what the view showed, so the next view of this screen restores it.
     */
    fun onDestroy(data: List<Post>, recyclerState: Parcelable?) {
        // The next view gets the whole list from here rather than only the last page.
        posts.value = ArrayList(data)
        viewModelScope.launch {
            repository.saveCachedGrid(data, nextCursor)
            recyclerState?.let { repository.saveRecyclerViewState(it) }
        }
    }
}
