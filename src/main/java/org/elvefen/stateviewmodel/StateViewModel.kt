/*
 * Shares the latest follow status through a StateFlow that starts as null; setFollow emits it
 * inside viewModelScope, and an equal FollowStatus does not notify collectors again.
 */
package org.elvefen.stateviewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StateViewModel : ViewModel() {

    private var _isSubscribed = MutableStateFlow<FollowStatus?>(null)

    val isSubscribed: StateFlow<FollowStatus?> get() = _isSubscribed

    fun setFollow(params: FollowStatus?) {

        viewModelScope.launch {
            _isSubscribed.emit(params)
        }
    }


}
