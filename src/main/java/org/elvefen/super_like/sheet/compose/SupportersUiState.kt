/*
 * Pairs the isMyContent flag with a loading, loaded or failed list of SuperLikeDonators.
 */
package org.elvefen.super_like.sheet.compose

import org.elvefen.request.models.SuperLikeDonators
import org.elvefen.super_like.state.LoadingUiState

data class SupportersUiState(
    val isMyContent: Boolean,
    val ui: LoadingUiState<List<SuperLikeDonators>>
)
