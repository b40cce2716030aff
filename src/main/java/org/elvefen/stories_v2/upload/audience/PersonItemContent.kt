/*
 * Renders the person at each index as a ContactRow, marked selected when the PickerState's
 * selectedIds contains that person's id.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.stories_v2.viewmodel.PickerState

class PersonItemContent(
    private val items: List<AudiencePerson>,
    private val state: PickerState,
    private val onToggle: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Toggling passes only the person's id to onToggle, through a TogglePersonAction built on
        // each composition.
        ContactRow(
            user = user,
            isSelected = state.selectedIds.contains(user.id),
            onToggle = TogglePersonAction(onToggle, user),
        )
    }
}
