/*
 * Puts the captured list into the shared deleteTarget holder when invoked, so every reader of that
 * state sees it.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.runtime.MutableState
import org.elvefen.domain.stories.model.AudienceList

internal class ListDeleteAction(
    private val list: AudienceList,
    private val deleteTarget: MutableState<AudienceList?>,
) : Function0<Unit> {
    override fun invoke() {
        // Replaces any list held before.
        deleteTarget.value = list
    }
}
