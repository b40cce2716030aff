package org.elvefen.home.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.request.api.SocialApi
import org.elvefen.request.models.NotificationCountResponse

/**
 * The home tab's unread social notifications (reactions, comments, follows), shown as a badge
 * next to the system notifications count. Opening the notifications clears the count on the
 * server.
 *
 * The app module also hands over the analytics preferences; nothing on the home tab reads them.
 */
class HomeViewModel(
    private val socialApi: SocialApi,
    @Suppress("UNUSED_PARAMETER") analyticsPrefs: SharedPreferences,
) : BaseViewModel() {

    /**
     * Null while nothing is known or after the count was cleared.
     */
    val notificationsCount = MutableLiveData<NotificationCountResponse?>()

    fun loadNotificationsCount() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                notificationsCount.postValue(socialApi.getNotificationsCount())
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun deleteNotificationsCount() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                socialApi.deleteNotificationsCount()
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
}
