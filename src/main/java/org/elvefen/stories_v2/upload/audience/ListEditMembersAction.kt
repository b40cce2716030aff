/*
 * When invoked, passes only the captured list's id to onEditMembers, not the list itself.
 */
package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.stories.model.AudienceList

internal class ListEditMembersAction(
    private val onEditMembers: Function1<String, Unit>,
    private val list: AudienceList,
) : Function0<Unit> {
    override fun invoke() {
        onEditMembers(list.id)
    }
}
