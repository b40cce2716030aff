/*
 * Fetches the donator list for an optional post id and publishes it through the inherited Loading,
 * Content or Error uiState.
 */
package org.elvefen.super_like.view_model

import org.elvefen.domain.usecase.super_like.GetSuperLikeDonatorsUseCase
import org.elvefen.request.models.SuperLikeDonatorListResponse

class SuperLikeDonatorsViewModel(
    private val getDonatorsUseCase: GetSuperLikeDonatorsUseCase
) : LoadableViewModel<SuperLikeDonatorListResponse>() {

    /**
     * Each call first resets uiState to Loading, and an exception from the use case ends in Error.
     */
    fun load(postId: Long?) {
        launchLoad { getDonatorsUseCase.invoke(postId) }
    }
}
