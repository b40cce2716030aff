/*
 * Carries refresh requests as a shared event stream and exposes a refreshing flag that changes
 * only through setRefreshing.
 */
package org.elvefen.content_base.view_model

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ContentRefreshViewModel : ViewModel() {
    /**
     * No replay, so late subscribers miss earlier requests; one buffer slot lets tryEmit avoid
     * suspending.
     */
    private val _refreshTrigger = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val refreshTrigger: SharedFlow<Unit> = _refreshTrigger.asSharedFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    fun requestRefresh() {
        // The result is ignored, so a request is dropped when the buffer is full.
        _refreshTrigger.tryEmit(Unit)
    }

    fun setRefreshing(value: Boolean) {
        _isRefreshing.value = value
    }
}
