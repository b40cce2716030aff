package org.elvefen.profile.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.ProfileData

/**
 * One users list of a profile, page by page: its followers, those it follows, or (mine) the
 * message requests received or sent.
 */
class FollowersAndFollowingViewModel(private val repository: ProfileRepository) : BaseViewModel() {

    /** Each value is one page. */
    val followers = MutableLiveData<ArrayList<ProfileData>>()
    private var cursor: String? = null
    private var hasMore = true

    /**
     * Loads the page after the last one of the list [type] of the user [userId] (mine when null);
     * nothing is requested once the last page has come. The request lists come in one page.
     */
    fun loadFollowers(type: UsersListType, userId: Int?) {
        if (!hasMore) return
        val current = cursor
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)
            try {
                val (users, next) = when (type) {
                    UsersListType.MessageRequest -> repository.getMessageRequests() to null
                    UsersListType.SentMessageRequest -> repository.getSentMessageRequests() to null
                    else -> repository.getFollowList(userId, type == UsersListType.Subscriptions, current)
                }
                cursor = next
                hasMore = next != null
                followers.postValue(ArrayList(users))
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    /** Allows or denies the received message request [id]. */
    fun answerRequest(id: Int, allow: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (allow) repository.allowMessage(id.toLong()) else repository.denyMessage(id.toLong())
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
}
