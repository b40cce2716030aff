/*
 * Exposes the targeting details, selected audience, budget and url kept by the repository, and
 * submits a campaign. The submission reports progress through uiState: Loading first, then Success
 * or Error(e).
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.request.models.CreateCampaign
import org.elvefen.targeting.repository.TargetingRepository

class ResultFragmentViewModel(val repository: TargetingRepository) : ViewModel() {

    private var _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)

    val uiState: StateFlow<TargetingState>
        get() = _uiState

    fun targetingDetails() = repository.getTargetingDetails()

    fun selectedAudience() = repository.getSelectedAudience()

    fun selectedBudget() = repository.getSelectedBudget()

    fun url() = repository.getUrl()

    fun createCampaign(params: CreateCampaign){
        // Set on the caller's thread before the coroutine starts, so observers see Loading before
        // the request begins.
        _uiState.value = TargetingState.Loading

        // This scope has no parent tied to the ViewModel, so clearing the ViewModel does not
        // cancel the request.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.createCampaign(params)
                _uiState.value = TargetingState.Success
            } catch (e: Exception){
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

}
