/*
 * Puts the captured list into the shared renameTarget holder when invoked, replacing any list it
 * held before.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.runtime.MutableState
import org.elvefen.domain.stories.model.AudienceList

internal class ListRenameAction(
    private val list: AudienceList,
    private val renameTarget: MutableState<AudienceList?>,
) : Function0<Unit> {
    override fun invoke() {
        renameTarget.value = list
    }
}
