/*
 * Saves the targeting details to the repository and checks in the background whether any audience
 * exists. It reports the check through uiState and publishes the answer in hasAudience.
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.targeting.data.TargetDetails
import org.elvefen.targeting.repository.TargetingRepository

class TargetingFragmentViewModel(val repository: TargetingRepository) : ViewModel() {

    private val _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)

    /**
     * null means the check has not yet finished successfully.
     */
    private var _hasAudience = MutableStateFlow<Boolean?>(null)

    val uiState: StateFlow<TargetingState>
        get() =  _uiState

    val hasAudience: StateFlow<Boolean?>
        get() =  _hasAudience

    fun setTargetingDetails(params: TargetDetails) {
        repository.saveTargetingDetails(params)
    }

    fun checkAudiences() {
        _uiState.value = TargetingState.Loading

        // This scope is not tied to the ViewModel and is not cancelled when the ViewModel is
        // cleared.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val hasAudience = repository.checkAudiences()
                // Success is emitted before hasAudience is set, so an observer reacting to Success
                // may still read null.
                _uiState.value = TargetingState.Success
                _hasAudience.value = hasAudience
            } catch (e: Exception){
                _uiState.value = TargetingState.Error(e)
            }
        }
    }
}
