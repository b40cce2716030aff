/*
 * A three-way load state; out T lets the Nothing-typed Loading and Error fit any T.
 */
package org.elvefen.super_like.state

sealed interface LoadingUiState<out T> {
    data object Loading : LoadingUiState<Nothing>
    data class Content<T>(val data: T) : LoadingUiState<T>
    data object Error : LoadingUiState<Nothing>
}
