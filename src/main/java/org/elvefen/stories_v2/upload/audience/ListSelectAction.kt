/*
 * Calls onSelectList with the whole captured list, unlike the edit-members action, which passes
 * only the id.
 */
package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.stories.model.AudienceList

internal class ListSelectAction(
    private val onSelectList: Function1<AudienceList, Unit>,
    private val list: AudienceList,
) : Function0<Unit> {
    override fun invoke() {
        onSelectList(list)
    }
}
