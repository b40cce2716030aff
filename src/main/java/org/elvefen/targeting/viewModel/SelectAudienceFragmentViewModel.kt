/*
 * Loads created audiences a page at a time into audiences, with uiState tracking the load. It also
 * stores the user's pick in the repository and deletes audiences in the background.
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.request.models.AudienceResponse
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.repository.TargetingRepository

class SelectAudienceFragmentViewModel(val repository: TargetingRepository) : ViewModel() {

    private val _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)

    private var _audiences = MutableStateFlow<AudienceResponse?>(null)

    val uiState: StateFlow<TargetingState>
        get() =  _uiState

    val audiences: StateFlow<AudienceResponse?>
        get() =  _audiences


    /**
     * A null cursor means a first load, and only that case shows Loading. For example,
     * fetchSelectedAudiences() sets Loading, while a call with a cursor leaves the current list on
     * screen.
     */
    fun fetchSelectedAudiences(cursor: String? = null){
        if (cursor == null) _uiState.value = TargetingState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The page size is fixed at 10 items per call.
                val audiences = repository.fetchCreatedAudiences(10, cursor)
                // Success is set before audiences is updated, so an observer reacting to Success
                // may still read the previous response.
                _uiState.value = TargetingState.Success
                // Each call replaces the whole response rather than appending to it.
                _audiences.value = audiences
            } catch (e: Exception){
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

    fun saveSelectedAudience(params: SelectedAudience) {
        repository.saveSelectedAudience(params)
    }

    /**
     * A successful delete changes neither uiState nor audiences; only a failure is reported, as
     * Error.
     */
    fun deleteAudience(id: Int){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.deleteAudience(id)
            } catch (e: Exception){
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

}
