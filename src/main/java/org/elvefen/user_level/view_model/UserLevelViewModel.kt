package org.elvefen.user_level.view_model

import org.elvefen.domain.model.UserLevel
import org.elvefen.domain.usecase.user_level.GetUserLevelUseCase
import org.elvefen.super_like.view_model.LoadableViewModel

/** Loads the viewer's level progress. */
class UserLevelViewModel(
    private val getUserLevel: GetUserLevelUseCase,
) : LoadableViewModel<UserLevel>() {

    init {
        load()
    }

    fun load() {
        launchLoad { getUserLevel() }
    }

    /** Applies the Premium state to the loaded content without re-fetching. */
    fun setPremiumActive(active: Boolean) {
        // With no content loaded yet, the Premium change is dropped, not applied later.
        val current = currentContent() ?: return
        // An unchanged value returns early, so content is not set again.
        if (current.premiumActive == active) return
        setContent(current.copy(premiumActive = active))
    }
}
