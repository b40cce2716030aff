/*
 * Lists the states a targeting screen can show; only Error carries data, the exception.
 */
package org.elvefen.targeting.viewModel

sealed class TargetingState {
    data object Idle : TargetingState()
    data object Loading : TargetingState()
    data object Success : TargetingState()
    data object GetLocations : TargetingState()
    data class Error(val exception: Exception) : TargetingState()
}
