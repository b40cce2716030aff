/*
 * Holds the URL step's state: it reads and writes the URL through the repository and asks it, on
 * an IO coroutine, whether audiences exist. The answer lands in hasAudience, and a thrown
 * exception is published as an Error in uiState instead, so the UI observes both flows.
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.targeting.repository.TargetingRepository

class AddUrlFragmentViewModel(private val repository: TargetingRepository) : ViewModel() {
    private val _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)
    // Public immutable state for UI
    val uiState: StateFlow<TargetingState> = _uiState

    /**
     * Null until checkAudiences succeeds, so observers can tell "not checked yet" apart from a
     * false answer.
     */
    private var _hasAudience: MutableStateFlow<Boolean?> = MutableStateFlow(null)
    val hasAudience: StateFlow<Boolean?> = _hasAudience

    fun url() = repository.getUrl()

    fun setUrl(url: String) {
        repository.setUrl(url)
    }
    fun checkAudiences() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = repository.checkAudiences()
                _hasAudience.value = result
            } catch (e: Exception) {
                _uiState.value = TargetingState.Error(e)
            }
        }
    }
}
