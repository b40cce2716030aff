/*
 * Immutable snapshot of the audience-lists screen: current step, load phase, fetched lists, busy
 * flag and optional editor.
 */
package org.elvefen.stories_v2.viewmodel

import org.elvefen.domain.stories.model.AudienceList

data class AudienceListsUiState(
    val step: Step = Step.Lists,
    val phase: Phase = Phase.Loading,
    val lists: List<AudienceList> = emptyList(),
    val hidden: AudienceList? = null,
    val busy: Boolean = false,
    val editor: EditorState? = null,
)
