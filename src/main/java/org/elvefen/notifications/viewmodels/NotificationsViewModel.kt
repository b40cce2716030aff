package org.elvefen.notifications.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.notifications.adapters.NotificationTabType
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.NotificationsHistoryData
import org.elvefen.request.models.ReadSystemNotifications
import org.elvefen.request.models.SystemNotificationsUnreadCount

/**
 * The in-app notification lists (all and system) and the unread count of system notifications.
 */
class NotificationsViewModel(private val api: SocialV2Api) : BaseViewModel() {

    val systemNotificationsUnreadCount = MutableLiveData<SystemNotificationsUnreadCount?>()

    /** Each value is one page; the first page after reset() starts the list again. */
    val notifications = MutableLiveData<ArrayList<NotificationsHistoryData>>()
    var cursor: String? = null
        private set
    private var hasMore = true

    fun getSystemNotificationsUnreadCount() {
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = executeAndWrap(api.getSystemNotificationsUnreadCount())) {
                is ApiResult.Success -> systemNotificationsUnreadCount.postValue(result.data)
                is ApiResult.Error -> error.postValue(result.e)
            }
        }
    }

    fun reset() {
        cursor = null
        hasMore = true
    }

    /**
     * Loads the page after cursor. System notifications page by the server's cursor; the other
     * list by the id of its last item. Nothing is requested after the last page.
     */
    fun loadNotifications(type: NotificationTabType) {
        if (!hasMore) return
        val current = cursor
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)
            try {
                val page: List<NotificationsHistoryData>
                if (type == NotificationTabType.System) {
                    val response = unwrap(executeAndWrap(api.systemNotifications(current)))
                    page = response?.notifications.orEmpty()
                    cursor = response?.cursor
                    hasMore = cursor != null && page.isNotEmpty()
                } else {
                    val response = unwrap(executeAndWrap(api.notifications(current)))
                    page = response?.notifications.orEmpty()
                    cursor = page.lastOrNull()?.id?.toString()
                    hasMore = page.isNotEmpty()
                }
                notifications.postValue(ArrayList(page))
            } catch (e: RuntimeException) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    /** Marks the given system notifications read on the server. */
    fun setSystemNotificationsRead(ids: List<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = executeAndWrap(api.setReadSystemNotifications(ReadSystemNotifications(ArrayList(ids))))) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> error.postValue(result.e)
            }
        }
    }

    private fun <T> unwrap(result: ApiResult<T>): T = when (result) {
        is ApiResult.Success -> result.data
        is ApiResult.Error -> throw result.e
    }
}
