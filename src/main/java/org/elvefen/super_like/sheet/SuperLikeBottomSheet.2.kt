package org.elvefen.super_like.sheet

import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeDonators
import org.elvefen.super_like.state.LoadingUiState

/**
 * Narrows a donator-list load state to just its donators. Loading and Error pass through; Content
 * unwraps data.donators.
 */
private fun LoadingUiState<SuperLikeDonatorListResponse>.toDonators(): LoadingUiState<List<SuperLikeDonators>> =
    when (this) {
        LoadingUiState.Loading -> LoadingUiState.Loading
        LoadingUiState.Error -> LoadingUiState.Error
        is LoadingUiState.Content -> LoadingUiState.Content(data.donators)
    }
