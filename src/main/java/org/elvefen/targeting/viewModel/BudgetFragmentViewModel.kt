/*
 * Loads budget configurations for the budget step and hands the user's chosen budget to the
 * repository. fetchBudgetConfigs sets uiState to Loading, then on an IO coroutine stores the
 * response in budgetConfigs before switching to GetLocations, so an observer reacting to
 * GetLocations finds the configs already set; a thrown exception becomes Error instead.
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.repository.TargetingRepository

class BudgetFragmentViewModel(
    private val repository: TargetingRepository
) : ViewModel() {
    /**
     * Stays null until the first successful fetch; a failed fetch leaves whatever value was there
     * before.
     */
    private var _budgetConfigs: MutableStateFlow<BudgetConfigsResponse?> = MutableStateFlow(null)
    val budgetConfigs: StateFlow<BudgetConfigsResponse?> = _budgetConfigs

    private var _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)
    val uiState: StateFlow<TargetingState> = _uiState

    fun fetchBudgetConfigs() {
        _uiState.value = TargetingState.Loading
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.fetchBudgetConfigs()
                _budgetConfigs.value = response
                _uiState.value = TargetingState.GetLocations
            } catch (e: Exception) {
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

    fun setSelectedBudget(params: SelectedBudget) {
        repository.setBudget(params)
    }
}
