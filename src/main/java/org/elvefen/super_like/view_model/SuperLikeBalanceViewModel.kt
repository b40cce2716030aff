package org.elvefen.super_like.view_model

import org.elvefen.domain.usecase.super_like.GetSuperLikeBalanceUseCase
import org.elvefen.request.models.SuperLikeBalance

class SuperLikeBalanceViewModel(
    private val getBalanceUseCase: GetSuperLikeBalanceUseCase
) : LoadableViewModel<SuperLikeBalance>() {

    fun load() {
        // Only the `balance` field of the result becomes content.
        launchLoad { getBalanceUseCase.invoke().balance }
    }

    /** Shows the given balance as the current content without reloading. */
    fun applyBalance(balance: SuperLikeBalance) {
        // Replaces Loading or Error as well; a load still running may overwrite it.
        setContent(balance)
    }
}
