/*
 * Screen state for the mini app launch, rebuilt whole on each change.
 */
package org.elvefen.mini_app.viewmodel

data class MiniAppUiState(
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val launchURL: String? = null,
    val initData: String? = null,
)
