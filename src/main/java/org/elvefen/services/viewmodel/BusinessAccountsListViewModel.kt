/*
 * Loads business account lists from a repository and exposes them to a screen as LiveData.
 * getUsers builds the top list from a popular section plus categories, and getCategoriesUser
 * replaces that list with the next page of categories. getPopularUsers,
 * getBusinessAccountsByCategory and loadData all feed the same _popularUsers list. They append to
 * it when a cursor or a page after the first was used, and replace it otherwise. The shimmer
 * starts on and is turned off after a successful load. Failures go to the inherited error
 * LiveData, and the inherited loading flag is cleared in finally.
 */
package org.elvefen.services.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.request.models.SubscribeParams
import org.elvefen.services.mapper.toUserModel
import org.elvefen.services.repository.BusinessAccountsListRepository
import org.elvefen.users.mapper.MainUserMapper
import org.elvefen.users.mapper.toRecommendationUser
import org.elvefen.users.model.MainUserModel
import org.elvefen.users.model.PopularUser
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.recipients.ContactNameLookup

class BusinessAccountsListViewModel(
    private val repository: BusinessAccountsListRepository,
    private val application: Application,
) : BaseViewModel() {

    /**
     * Replaced whole by getUsers and by getCategoriesUser; neither appends to it.
     */
    private var _users = MutableLiveData<List<MainUserModel>>(emptyList())

    private var _popularUsers = MutableLiveData<List<UserViewItem>>(emptyList())
    private val _showShimmer: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Shared next-page cursor for every cursor-based loader and overwritten by each response.
     * Callers set it to null to start a fresh list, because any loader continues from whatever
     * cursor the previous loader left.
     */
    var cursorCategory: String? = null
    /**
     * Starts at 1 and advances only after a response that carries data.
     */
    private var page: Int = 1

    val users: LiveData<List<MainUserModel>> get() = _users

    init {
        // postValue sets the value later on the main thread, so the shimmer shows until the first
        // successful load hides it.
        _showShimmer.postValue(true)
    }

    val popularUsers: LiveData<List<UserViewItem>> get() = _popularUsers

    val showShimmer: LiveData<Boolean> get() = _showShimmer
    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun clear() {
        _popularUsers.value = emptyList()
        _users.value = emptyList()
    }

    fun getUsers() {
        // The spinner shows only for follow-up pages, when a cursor exists; the first load relies
        // on the shimmer. Without braces, this condition covers only the next line.
        if (cursorCategory != null)
            loading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {

                // The popular section always comes from the first page and is capped at 3
                // accounts.
                val popularlist =
                    repository.getPopularBusinessAccountsList(limit = 3, cursor = null)
                val categorylist = repository.getCategoriesList(cursor = null)
                // Storing the categories cursor lets a later getCategoriesUser call continue after
                // these categories.
                cursorCategory = categorylist?.pagination?.cursor
                val mapper = MainUserMapper()

                val data: List<MainUserModel> = mapper.mapUserMain(
                    s = application.getString(R.string.populars),
                    account = popularlist.accounts.map { it.toUserModel() },
                    categories = categorylist?.categories
                )
                _users.postValue(data)
                // The shimmer is hidden on success only; a failed load leaves it showing.
                if (_showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
                Log.e("TAG", "getUsers: ${e.message}")
            } finally {
                loading.postValue(false)
            }
        }
    }

    fun getCategoriesUser() {
        loading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {

            try {
                // Uses the stored cursor, but posts the new page in place of the old list rather
                // than appending it.
                val categorylist = repository.getCategoriesList(cursor = cursorCategory)
                val mapper = MainUserMapper()
                cursorCategory = categorylist?.pagination?.cursor
                val data: List<MainUserModel> =
                    mapper.mapCategoryUserMain(categorylist?.categories)
                _users.postValue(data)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    /**
     * A null limit falls back to a page size of 20.
     */
    fun getPopularUsers(limit: Int?) {
        if (cursorCategory != null)
            loading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The cursor used for the request decides whether the page is appended or starts a new list
                val cursor = cursorCategory
                val response = repository.getPopularBusinessAccountsList(
                    limit = limit ?: 20, cursor = cursor
                )
                // This overwrites the shared cursor only after the request's own cursor was saved
                // in the local variable, so the append decision below still sees the old value.
                cursorCategory = response.nextCursor
                val mappedUsers =
                    response.accounts.map { PopularUser(user = it.toUserModel()) }

                // For example, a null cursor posts only the new 20 accounts. A non-null cursor
                // with 20 accounts already shown posts 40.
                val currentList =
                    (if (cursor != null) _popularUsers.value else emptyList<UserViewItem>())
                        ?: emptyList<UserViewItem>()

                val mergedList = currentList + mappedUsers

                _popularUsers.postValue(mergedList)
                if (_showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    /**
     * Runs in its own CoroutineScope, not viewModelScope, so the request is not cancelled when the
     * ViewModel is cleared. A true value subscribes; false or null unsubscribes.
     */
    fun changeFollowStatus(userId: Int, isFollowing: Boolean?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (isFollowing == true) {
                    repository.subscribe(SubscribeParams(userId = userId))
                } else {
                    repository.unSubscribe(SubscribeParams(userId = userId))
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Pages through the same popular list with a fixed size of 20, sending the category id as a
     * string.
     */
    fun getBusinessAccountsByCategory(categoryId: Int) {
        if (cursorCategory != null)
            loading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The cursor used for the request decides whether the page is appended or starts a new list
                val cursor = cursorCategory
                val response = repository.getBusinessAccountsByCategory(
                    limit = 20, cursor = cursor, categoryId = categoryId.toString()
                )
                cursorCategory = response.nextCursor
                val mappedUsers =
                    response.accounts.map { PopularUser(user = it.toUserModel()) }

                val currentList =
                    (if (cursor != null) _popularUsers.value else emptyList<UserViewItem>())
                        ?: emptyList<UserViewItem>()

                val mergedList = currentList + mappedUsers

                _popularUsers.postValue(mergedList)
                if (_showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    fun declineRecommendedUser(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.declineRecommendedUser(userId)
            } catch (e: Exception) {
                // Failures here are only logged and never reach the error LiveData.
                Log.d("qwer", "declineRecommendedUser: ${e.message}")
            }
        }
    }

    fun loadData() {
        // A page-1 load relies on the shimmer rather than the spinner.
        if (page != 1) loading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getRecommendationUsers(page)
                response?.data?.let {
                    // The first page starts the popular list and later pages are appended to it.
                    val currentList =
                        (if (page != 1) _popularUsers.value else null) ?: emptyList<UserViewItem>()
                    // Each item is mapped together with the system contact name looked up by its
                    // uuid.
                    _popularUsers.postValue(currentList + it.map { item ->
                        item.toRecommendationUser(
                            ContactNameLookup.systemContactName(
                                item.uuid
                            )
                        )
                    })
                    // When data is null, the counter is not advanced, so the next call requests
                    // the same page again.
                    page++
                }
                if (_showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }
}
