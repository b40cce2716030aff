package org.elvefen.user_level.state

import androidx.compose.runtime.Immutable
import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.model.UserLevel

/** UI model for [OtherUserLevel]: `viewedUi` renders the other user's progress,
 *  `meUi` the viewer's own progress against the same catalog and rules. */
@Immutable
data class OtherUserLevelUiState(val model: OtherUserLevel) {

    /** The other user's progress, with the unlock preview and no Premium. */
    val viewedUi: UserLevelUiState = UserLevelUiState(
        UserLevel(
            progress = model.viewed,
            catalog = model.catalog,
            unlock = model.unlock,
            rules = model.rules,
            premiumActive = false,
        )
    )

    /** The viewer's own progress, without an unlock preview. */
    val meUi: UserLevelUiState = UserLevelUiState(
        UserLevel(
            progress = model.me,
            catalog = model.catalog,
            unlock = null,
            rules = model.rules,
            premiumActive = model.premiumActive,
        )
    )
}
