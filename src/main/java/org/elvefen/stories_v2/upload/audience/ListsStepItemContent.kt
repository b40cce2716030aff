package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.elvefen.domain.stories.model.AudienceList

/**
 * Item renderer for the audience lists in [ListsStep]. The row is marked
 * selected when its id matches [selectedListId]; rename and delete store the
 * row's list in [renameTarget] and [deleteTarget].
 */
class ListsStepItemContent(
    private val items: List<AudienceList>,
    private val selectedListId: String?,
    private val onSelectList: (AudienceList) -> Unit,
    private val onEditMembers: (AudienceList) -> Unit,
    private val renameTarget: MutableState<AudienceList?>,
    private val deleteTarget: MutableState<AudienceList?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same list given here, or this throws out of bounds.
        val list = items[index]
        // Rename and delete only record the target list in shared state; nothing is renamed or
        // removed in this row.
        ListRow(
            list = list,
            isSelected = list.id == selectedListId,
            onClick = { onSelectList(list) },
            onEditMembers = { onEditMembers(list) },
            onRename = { renameTarget.value = list },
            onDelete = { deleteTarget.value = list },
        )
    }
}
