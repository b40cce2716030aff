/*
 * Drives a contacts screen that pages through username search results and shows a list of
 * search-history entries followed by recommended users. Searches post each page to users and keep
 * a cursor for the next call, reporting progress and failures through loading and error.
 * Recommended users are held in a state flow, and history is read as a flow from the
 * search-history repository. Both are merged into combinedUsers, which updates whenever either
 * side changes.
 */
package org.elvefen.contacts.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.contacts.repository.ContactsRepository
import org.elvefen.contacts.repository.SearchHistoryRepository
import org.elvefen.grid_posts.repository.GridPostsRepository
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.UserModel
import org.elvefen.users.mapper.MainUserMapper
import org.elvefen.users.model.UserRecommendedHistory
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.model.UserWithFooter

class ContactsViewModel(
    val repository: ContactsRepository,
    private val searchHistoryRepository: SearchHistoryRepository,
    private val gridRepository: GridPostsRepository
) : BaseViewModel() {

    val users = MutableLiveData<ArrayList<ProfileData>>()
    /**
     * Holds the paging position between searchContacts calls; null means the next search starts
     * from the first page.
     */
    var cursor: String? = null
    var limit: Int = 20
    val showShimmer: LiveData<Boolean> get() = _showShimmer
    private val _showShimmer = MutableLiveData<Boolean>()
    private val _recommendationUsers = MutableStateFlow<List<UserRecommendedHistory>>(emptyList())
    val recommendationUsers: StateFlow<List<UserRecommendedHistory>> = _recommendationUsers
    /**
     * Each emission of the repository history is mapped again, starting eagerly with an empty
     * list, so combinedUsers has a value before any history loads.
     */
    private val _searchHistory: StateFlow<List<UserWithFooter>> = searchHistoryRepository.historyFlow
        .map { MainUserMapper().mapSearchHistoryUsers(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // History entries come first, followed by recommended users
    val combinedUsers: StateFlow<List<UserViewItem>> = combine(
        _recommendationUsers,
        _searchHistory
    ) { recommended, history ->
        when {
            // All four branches produce history followed by recommended, for example 2 history
            // entries and 3 recommended users give 5 items with the history first.
            history.isNotEmpty() && recommended.isNotEmpty() -> history + recommended
            history.isNotEmpty() -> history
            recommended.isEmpty() -> emptyList()
            else -> recommended
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        _showShimmer.postValue(true)
    }

    fun resetPagination() {
        // Must be called before a search with a new query, or that search continues from the
        // previous query's cursor.
        cursor = null
    }

    fun searchContacts(q: String, businessUser: Int? = null) {

        // Queries shorter than two characters, such as "a", are ignored without touching loading
        // or error.
        if (q.length < 2) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                loading.postValue(true)
                val result = repository.searchUsersByUsername(q, limit, cursor, businessUser)
                val usersListData = result.data
                if (result.success) {
                    // An empty page leaves both users and cursor unchanged, so observers keep the
                    // last list.
                    if (!usersListData?.users.isNullOrEmpty()) {
                        val usersList = result.data?.users
                        // Each page replaces the posted list rather than adding to it.
                        users.postValue(usersList!!)
                        cursor = result.data?.cursor
                    }
                } else {
                    // Turning a failed result into an exception routes it to the same error
                    // handling as thrown errors; the message may be null.
                    throw Exception(result.error?.message)
                }
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    fun loadDataRecommendedUsers() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = gridRepository.getOldRecommendationUsers()

                if (result.success) {
                    val usersList = result.data

                    // Assigning the state flow directly from the IO dispatcher immediately
                    // re-evaluates combinedUsers.
                    _recommendationUsers.value =
                        MainUserMapper().mapSearchHistoryRecommendedUsers(usersList)

                    // Shimmer is hidden after a successful load; a failed load hides it in the catch below.
                    if (_showShimmer.value == true) {
                        _showShimmer.postValue(false)
                    }
                } else {
                    throw Exception(result.error?.message)
                }
            } catch (e: Exception) {
                error.postValue(e)
                _showShimmer.postValue(false)
            }
        }
    }

    /**
     * Returns nothing; combinedUsers shows history only as it arrives on the repository's
     * historyFlow.
     */
    fun getSearchHistoryData() {
        viewModelScope.launch(Dispatchers.IO) {
            searchHistoryRepository.ensureLoaded()
        }
    }

    fun insertUserToHistory(user: UserModel) {
        viewModelScope.launch(Dispatchers.IO) {
            searchHistoryRepository.addToHistory(user)
        }
    }

    fun deleteUserFromSearchHistory(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            searchHistoryRepository.removeFromHistory(userId)
        }
    }

}
