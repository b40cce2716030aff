/*
 * Runs a single mini app launch into LiveData state and holds a WebView until the view model is
 * cleared.
 */
package org.elvefen.mini_app.viewmodel

import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.mini_app.repository.MiniAppRepository

class MiniAppViewModel(
    private val repository: MiniAppRepository,
) : ViewModel() {

    val state = MutableLiveData(MiniAppUiState())
    var persistedWebView: WebView? = null

    fun launch(appId: String) {
        // Skips when a URL is already loaded or a fetch is running; after an error both are unset,
        // so a new call retries.
        if (state.value?.launchURL != null || state.value?.isLoading == true) return
        // Set synchronously, so the guard sees loading before the coroutine starts; LiveData's
        // value setter needs the main thread here.
        state.value = MiniAppUiState(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.launch(appId)
                state.postValue(
                    MiniAppUiState(
                        launchURL = response.launchURL,
                        initData = response.initData,
                    )
                )
            } catch (e: Exception) {
                // Any failure, including an empty response, resets state to just the error flag.
                state.postValue(MiniAppUiState(hasError = true))
            }
        }
    }

    fun destroyWebView() {
        persistedWebView?.stopLoading()
        persistedWebView?.destroy()
        persistedWebView = null
    }

    override fun onCleared() {
        destroyWebView()
    }
}
