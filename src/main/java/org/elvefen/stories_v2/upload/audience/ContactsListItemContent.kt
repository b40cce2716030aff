package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.stories_v2.viewmodel.EditorState

// Shows the contact at the given index and toggles its selection when clicked.
fun contactsListItemContent(
    items: List<AudiencePerson>,
    editor: EditorState,
    selectionColor: Color,
    onToggle: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val person: AudiencePerson = items[index]
    val selected = editor.selectedIds.contains(person.id)
    val toggle = remember(onToggle, person) { { onToggle(person.id) } }
    ContactRow(person, selected, selectionColor, toggle)
}
