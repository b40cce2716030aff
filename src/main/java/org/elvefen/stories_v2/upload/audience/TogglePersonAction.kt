/*
 * Binds one person to a toggle callback, so invoking it reports only that person's id.
 */
package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.audience.model.AudiencePerson

internal class TogglePersonAction(
    private val onToggle: (String) -> Unit,
    private val user: AudiencePerson,
) : () -> Unit {
    override fun invoke() {
        onToggle(user.id)
    }
}
