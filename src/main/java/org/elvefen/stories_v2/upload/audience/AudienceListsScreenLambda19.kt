/*
 * Keeps the list screen's state, two callbacks and the rename and delete MutableState holders,
 * then runs audienceListsScreenLambda19 inside the LazyListScope it is given.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.stories_v2.viewmodel.AudienceListsUiState

// Builds the lazy list content from the captured state and callbacks.
class AudienceListsScreenLambda19(
    private val uiState: AudienceListsUiState,
    private val title: String,
    private val onQueryChange: (String) -> Unit,
    private val onToggleList: (String) -> Unit,
    private val renameTarget: MutableState<AudienceList?>,
    private val deleteTarget: MutableState<AudienceList?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The LazyListScope p1 goes last. onQueryChange and onToggleList share a type, so swapping
        // them would go unnoticed.
        audienceListsScreenLambda19(uiState, title, onQueryChange, onToggleList, renameTarget, deleteTarget, p1)
    }
}
