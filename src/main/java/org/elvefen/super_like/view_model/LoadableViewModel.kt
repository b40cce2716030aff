package org.elvefen.super_like.view_model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.elvefen.super_like.state.LoadingUiState

/**
 * Minimal uiState loader base for the SuperLike fetch surfaces.
 *
 * [launchLoad] sets [LoadingUiState.Loading], runs [block] in the view model scope, and maps
 * the outcome to [LoadingUiState.Content] / [LoadingUiState.Error]. Subclasses expose typed
 * load entry points.
 */
abstract class LoadableViewModel<T> : ViewModel() {

    private val _uiState = MutableStateFlow<LoadingUiState<T>>(LoadingUiState.Loading)
    val uiState: StateFlow<LoadingUiState<T>> = _uiState.asStateFlow()

    fun launchLoad(block: suspend () -> T) {
        // Set before launching so observers see Loading at once. Earlier loads are not cancelled;
        // whichever finishes last sets the state.
        _uiState.value = LoadingUiState.Loading
        viewModelScope.launch {
            try {
                _uiState.value = LoadingUiState.Content(block())
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope ends the job rather than showing Error.
                throw cancelled
            } catch (_: Exception) {
                _uiState.value = LoadingUiState.Error
            }
        }
    }

    /** Overrides the current content. */
    fun setContent(data: T) {
        _uiState.value = LoadingUiState.Content(data)
    }

    /**
     * Null while Loading or Error.
     */
    fun currentContent(): T? =
        (_uiState.value as? LoadingUiState.Content<T>)?.data
}
