/*
 * Keeps the Premium badge switch in step with the server. getProfileSettings shows the stored
 * preference at once, then replaces it with the server's value and stores that too.
 * setShowPremiumIcon shows the new value disabled and sends it; on success it stores the value and
 * enables the switch. Requests run on Dispatchers.IO and post their results, and any failure, a
 * refused response included, is posted to premiumVisibilityErrors.
 */
package org.thoughtcrime.securesms.components.settings.app.privacy

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.PrivacySettingsParams
import org.elvefen.request.models.PrivacySettingsRequest

/**
 * The Premium badge setting of the privacy settings: read from the profile settings on the
 * server, kept in the app's preferences, and changed through the privacy settings endpoint.
 */
class PrivacySettingsViewModel(
    private val preferences: SharedPreferences,
    private val api: SocialV2Api,
) : ViewModel() {

    private val _premiumVisibilityState = MutableLiveData<PremiumVisibilityState>()
    val premiumVisibilityState: LiveData<PremiumVisibilityState> get() = _premiumVisibilityState

    private val _premiumVisibilityErrors = MutableLiveData<Exception>()
    val premiumVisibilityErrors: LiveData<Exception> get() = _premiumVisibilityErrors

    /** Shows the stored value at once, then the server's. */
    fun getProfileSettings() {
        // With nothing stored, no state is shown until the server answers, rather than the default
        // true.
        if (preferences.contains(SHOW_PREMIUM_ICON)) {
            _premiumVisibilityState.value = PremiumVisibilityState(preferences.getBoolean(SHOW_PREMIUM_ICON, true), true)
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.getProfileSettings().execute()
                val privacy = response.body()?.privacy
                if (!response.isSuccessful || privacy == null) throw IllegalStateException(response.message())
                // Any value other than HIDDEN counts as shown: hidePremium 1 gives false, and 0
                // gives true.
                val show = privacy.hidePremium != HIDDEN
                preferences.edit().putBoolean(SHOW_PREMIUM_ICON, show).apply()
                _premiumVisibilityState.postValue(PremiumVisibilityState(show, true))
            } catch (e: Exception) {
                _premiumVisibilityErrors.postValue(e)
            }
        }
    }

    /** The switch is locked until the server has taken the change; a refusal puts it back. */
    fun setShowPremiumIcon(show: Boolean) {
        // With no state yet, the value to restore is the opposite of the requested one: asking for
        // true with nothing shown restores false on failure.
        val previous = _premiumVisibilityState.value?.showPremiumIcon ?: !show
        // Set directly rather than posted, so this must be called on the main thread. isEnabled
        // false tells the switch to stay locked until the request ends.
        _premiumVisibilityState.value = PremiumVisibilityState(show, false)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = PrivacySettingsRequest(PrivacySettingsParams(hidePremium = if (show) SHOWN else HIDDEN))
                val response = api.updatePrivacySettings(request).execute()
                if (!response.isSuccessful) throw IllegalStateException(response.message())
                preferences.edit().putBoolean(SHOW_PREMIUM_ICON, show).apply()
                _premiumVisibilityState.postValue(PremiumVisibilityState(show, true))
            } catch (e: Exception) {
                // On failure the previous value is restored and enabled again, and the preferences
                // stay unchanged.
                _premiumVisibilityState.postValue(PremiumVisibilityState(previous, true))
                _premiumVisibilityErrors.postValue(e)
            }
        }
    }

    private companion object {
        const val SHOW_PREMIUM_ICON = "pref_show_premium_icon"
        const val SHOWN = 0
        const val HIDDEN = 1
    }
}
