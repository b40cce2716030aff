package org.elvefen.user_level.view_model

import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.usecase.user_level.GetOtherUserLevelUseCase
import org.elvefen.super_like.view_model.LoadableViewModel

/** Loads another user's level progress. */
class OtherUserLevelViewModel(
    private val getOtherUserLevel: GetOtherUserLevelUseCase,
    private val userId: String,
) : LoadableViewModel<OtherUserLevel>() {

    init {
        load()
    }

    fun load() {
        launchLoad { getOtherUserLevel(userId) }
    }

    /** Applies the viewer's Premium state to the loaded content without re-fetching. */
    fun setPremiumActive(active: Boolean) {
        // Before content has loaded, the change is dropped, not kept for later.
        val current = currentContent() ?: return
        // An unchanged value returns early, so the same content is not set again.
        if (current.premiumActive == active) return
        setContent(current.copy(premiumActive = active))
    }
}
