/*
 * Bottom-sheet content for audience lists, switching between two steps. The state's step and
 * editor decide the step. The Lists step shows the lists with a row to create one, plus rename and
 * delete dialogs opened from each row's menu. The Editor step edits a list's name and its members,
 * with a search field and paged contacts. All changes go out through callbacks, so the composables
 * hold only short-lived UI state: scroll positions and which list a dialog is for. The
 * setSheetDraggable callback reaches BottomSheetScrollGate and the text fields, so the sheet can
 * stop dragging while a list scrolls or a field has focus.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.elvefen.stories_v2.viewmodel.AudienceListsUiState
import org.elvefen.stories_v2.viewmodel.EditorState
import org.elvefen.stories_v2.viewmodel.Phase
import org.elvefen.stories_v2.viewmodel.Step
import org.elvefen.ui.compose.BottomSheetScrollGate
import org.thoughtcrime.securesms.R

/**
 * A short alias for the design tokens, used for every colour in this file.
 */
private val T = StoryComposeTokens

/**
 * Content of [AudienceListsSheet]: the Lists step (choose, create, rename, delete a list, or
 * open its members) and the Editor step (name and members of a list, or of the hidden list).
 */
@Composable
fun AudienceListsScreen(
  state: AudienceListsUiState,
  selectedListId: String?,
  onClose: () -> Unit,
  onSelectList: (AudienceList) -> Unit,
  onOpenCreate: () -> Unit,
  onOpenEditListMembers: (String) -> Unit,
  onRenameSelection: (String, String) -> Unit,
  onDeleteSelection: (String) -> Unit,
  onReloadLists: () -> Unit,
  onBackToLists: () -> Unit,
  onNameChanged: (String) -> Unit,
  onQueryChanged: (String) -> Unit,
  onToggleContact: (String) -> Unit,
  onLoadMoreContacts: () -> Unit,
  onRetryContacts: () -> Unit,
  onSave: () -> Unit,
  setSheetDraggable: (Boolean) -> Unit,
) {
  // The background is set before the system-bar and keyboard padding. The sheet colour therefore
  // fills behind the navigation bar and the keyboard, while the content is pushed above them.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(T.sheet)
      .navigationBarsPadding()
      .imePadding()
  ) {
    // Copied to a local so the null check below smart-casts it for the EditorStep call.
    val editor = state.editor
    // Step.Editor alone is not enough. If the editor is null, the Lists step is shown instead.
    if (state.step == Step.Editor && editor != null) {
      EditorStep(
        editor = editor,
        busy = state.busy,
        onBack = onBackToLists,
        onNameChanged = onNameChanged,
        onQueryChanged = onQueryChanged,
        onToggleContact = onToggleContact,
        onLoadMore = onLoadMoreContacts,
        onRetry = onRetryContacts,
        onSave = onSave,
        setSheetDraggable = setSheetDraggable
      )
    } else {
      // ListsStep and EditorStep are separate composables. Switching steps therefore drops the
      // other step's remembered scroll state and dialog targets.
      ListsStep(
        state = state,
        selectedListId = selectedListId,
        onClose = onClose,
        onSelectList = onSelectList,
        onOpenCreate = onOpenCreate,
        onOpenEditListMembers = onOpenEditListMembers,
        onRenameSelection = onRenameSelection,
        onDeleteSelection = onDeleteSelection,
        onReloadLists = onReloadLists,
        setSheetDraggable = setSheetDraggable
      )
    }
    // Drawn last in the Box, so the centred spinner sits on top of whichever step is showing. The
    // same busy flag also disables the new-list row and the editor's save action.
    if (state.busy) {
      CircularProgressIndicator(
        color = T.brand,
        strokeWidth = 2.dp,
        modifier = Modifier.align(Alignment.Center).size(32.dp)
      )
    }
  }
}

@Composable
private fun ListsStep(
  state: AudienceListsUiState,
  selectedListId: String?,
  onClose: () -> Unit,
  onSelectList: (AudienceList) -> Unit,
  onOpenCreate: () -> Unit,
  onOpenEditListMembers: (String) -> Unit,
  onRenameSelection: (String, String) -> Unit,
  onDeleteSelection: (String) -> Unit,
  onReloadLists: () -> Unit,
  setSheetDraggable: (Boolean) -> Unit,
) {
  val listState = rememberLazyListState()
  // Holds the list whose rename dialog is open, or null for none. It lives only in this
  // composition and is reset when the step changes.
  val renameTarget: MutableState<AudienceList?> = remember { mutableStateOf(null) }
  // Holds the list whose delete confirmation is open, or null for none. It works the same way as
  // the rename target.
  val deleteTarget: MutableState<AudienceList?> = remember { mutableStateOf(null) }
  // True is passed only in Phase.Content. Phase.Empty also composes the LazyColumn with this
  // state, but it passes false.
  BottomSheetScrollGate(listState, state.phase == Phase.Content, setSheetDraggable)

  Column(Modifier.fillMaxSize()) {
    // Uses the header's default close icon. The navigation action closes the whole sheet.
    AudienceSheetHeader(title = stringResource(R.string.story_lists_title), onNavigation = onClose)
    // The phase picks what fills the area under the header. Loading shows a spinner only. Error
    // shows a message and a retry that reloads the lists.
    when (state.phase) {
      Phase.Loading -> AudienceStateMessage(null)
      Phase.Error -> AudienceStateMessage(stringResource(R.string.story_picker_error), onReloadLists)
      Phase.Empty, Phase.Content -> {
        val lists = state.lists
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
          // The create row is always the first item, even with no lists. It stops responding to
          // taps while the state is busy.
          item(key = "new_list") { NewListRow(enabled = !state.busy, onClick = onOpenCreate) }
          // The empty message is an extra item under the create row. It shows in Phase.Empty and
          // also when Phase.Content arrives with an empty list.
          if (lists.isEmpty()) {
            item(key = "empty") { AudienceStateMessage(stringResource(R.string.story_lists_empty)) }
          }
          items(
            count = lists.size,
            key = ListsStepItemKey({ it.id }, lists),
            contentType = ListsStepItemContentType(ListsStepNoKey, lists),
          ) { index ->
            val list = lists[index]
            // A row is marked only when its id equals selectedListId. A null selectedListId marks
            // no row.
            ListRow(
              list = list,
              isSelected = list.id == selectedListId,
              onClick = ListSelectAction(onSelectList, list),
              onEditMembers = ListEditMembersAction(onOpenEditListMembers, list),
              onRename = ListRenameAction(list, renameTarget),
              onDelete = ListDeleteAction(list, deleteTarget),
            )
          }
        }
      }
    }
  }

  // The target is cleared before the callback runs, so the dialog leaves composition whatever the
  // callback does. The rename uses the id of the list captured when the dialog opened.
  renameTarget.value?.let { list ->
    RenameDialog(
      list = list,
      onConfirm = { name ->
        renameTarget.value = null
        onRenameSelection(list.id, name)
      },
      onDismiss = { renameTarget.value = null }
    )
  }
  // The message names the list being deleted. Confirming clears the target, then passes the list's
  // id to the callback. Cancel, or dismissing outside, only clears the target.
  deleteTarget.value?.let { list ->
    AlertDialog(
      onDismissRequest = { deleteTarget.value = null },
      title = { Text(stringResource(R.string.story_lists_delete_title)) },
      text = { Text(stringResource(R.string.story_lists_delete_message, list.name)) },
      confirmButton = {
        TextButton(onClick = {
          deleteTarget.value = null
          onDeleteSelection(list.id)
        }) { Text(stringResource(R.string.story_lists_delete), color = T.red) }
      },
      dismissButton = {
        TextButton(onClick = { deleteTarget.value = null }) { Text(stringResource(R.string.story_lists_cancel)) }
      }
    )
  }
}

/**
 * While disabled the row ignores taps but keeps its brand-coloured look.
 */
@Composable
private fun NewListRow(enabled: Boolean, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 18.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A 40dp circle filled with the brand colour at 15% alpha behind the add icon. It matches the
    // icon size used by ListRow.
    Box(
      modifier = Modifier
        .size(40.dp)
        .clip(CircleShape)
        .background(T.brand.copy(alpha = 0.15f)),
      contentAlignment = Alignment.Center
    ) {
      Icon(Icons.Rounded.Add, contentDescription = null, tint = T.brand)
    }
    Spacer(Modifier.width(12.dp))
    Text(stringResource(R.string.story_lists_new), color = T.brand, fontSize = 16.sp)
  }
}

@Composable
private fun RenameDialog(list: AudienceList, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
  // Keyed on the list id. Opening the dialog for another list resets the text to that list's name.
  // Recompositions for the same list keep the edited text.
  var name by remember(list.id) { mutableStateOf(list.name) }
  // Save is enabled only for a non-blank name whose trimmed form differs from the current one. For
  // a list named "Work", typing "Work " trims to "Work" and keeps Save disabled. The name passed
  // on is the trimmed text. Focus changes are ignored here, so this field never calls
  // setSheetDraggable.
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(stringResource(R.string.story_lists_rename_title)) },
    text = {
      AudienceTextField(
        value = name,
        onValueChange = { name = it },
        hint = stringResource(R.string.story_lists_name_hint),
        leadingSearchIcon = false,
        onFocusChanged = {}
      )
    },
    confirmButton = {
      TextButton(
        enabled = name.isNotBlank() && name.trim() != list.name,
        onClick = { onConfirm(name.trim()) }
      ) { Text(stringResource(R.string.story_lists_save)) }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.story_lists_cancel)) }
    }
  )
}

@Composable
private fun EditorStep(
  editor: EditorState,
  busy: Boolean,
  onBack: () -> Unit,
  onNameChanged: (String) -> Unit,
  onQueryChanged: (String) -> Unit,
  onToggleContact: (String) -> Unit,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit,
  onSave: () -> Unit,
  setSheetDraggable: (Boolean) -> Unit,
) {
  val listState = rememberLazyListState()
  // The contact list is treated as showing only when the contacts are in Phase.Content and the
  // existing members have finished loading.
  val contentShown = editor.contactsPhase == Phase.Content && !editor.loadingMembers
  BottomSheetScrollGate(listState, contentShown, setSheetDraggable)
  // Paging runs only while that list is composed. The loaded count is allContacts.size, not the
  // filtered visibleContacts, so typing a query does not change it.
  if (contentShown) LoadMoreEffect(listState, editor.allContacts.size, onLoadMore)
  // The hidden list has priority over create, so a hidden editor always gets the hidden title.
  val title = when {
    editor.isHidden -> stringResource(R.string.story_lists_hidden_title)
    editor.isCreate -> stringResource(R.string.story_lists_create_title)
    else -> stringResource(R.string.story_lists_edit_title)
  }
  // The hidden list shows people to hide from in red; other lists in the brand colour.
  val selectionColor = if (editor.isHidden) T.red else T.brand

  Column(Modifier.fillMaxSize()) {
    // The header shows a back arrow that returns to the Lists step. Save is enabled only when the
    // editor allows saving and nothing is busy.
    AudienceSheetHeader(
      title = title,
      navigationIcon = Icons.AutoMirrored.Rounded.ArrowBack,
      onNavigation = onBack,
      actionLabel = stringResource(R.string.story_lists_save),
      actionEnabled = editor.canSave && !busy,
      onAction = onSave
    )
    // Shown only for editors whose name can be edited. Like the search field below, it makes the
    // sheet non-draggable while it has focus.
    if (editor.nameEditable) {
      AudienceTextField(
        value = editor.name,
        onValueChange = onNameChanged,
        hint = stringResource(R.string.story_lists_name_hint),
        leadingSearchIcon = false,
        onFocusChanged = { focused -> setSheetDraggable(!focused) }
      )
    }
    AudienceTextField(
      value = editor.query,
      onValueChange = onQueryChanged,
      hint = stringResource(R.string.story_people_search_hint),
      leadingSearchIcon = true,
      onFocusChanged = { focused -> setSheetDraggable(!focused) }
    )
    // The count is the size of selectedIds, so it includes selected people that the current query
    // hides.
    if (editor.selectedIds.isNotEmpty()) {
      Text(
        text = stringResource(R.string.story_people_selected_count, editor.selectedIds.size),
        color = T.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
      )
    }
    when {
      // Waiting for members wins over every contacts phase, so a spinner shows until both have
      // loaded.
      editor.loadingMembers || editor.contactsPhase == Phase.Loading -> AudienceStateMessage(null)
      editor.contactsPhase == Phase.Error -> AudienceStateMessage(stringResource(R.string.story_picker_error), onRetry)
      editor.contactsPhase == Phase.Empty -> AudienceStateMessage(stringResource(R.string.story_people_empty))
      else -> {
        // The filtered contacts for the current query. An empty result here means the query
        // matched no one, which is not the same as Phase.Empty.
        val people = editor.visibleContacts
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
          // Reuses the empty-people text as one item, so the list keeps its state while the query
          // matches nothing.
          if (people.isEmpty()) {
            item(key = "no_match") { AudienceStateMessage(stringResource(R.string.story_people_empty)) }
          }
          items(
            count = people.size,
            key = ContactsListItemKey({ it.id }, people),
            contentType = ContactsListItemContentType(ContactsListNoKey, people),
            itemContent = contactsListItemContent(people, editor, selectionColor, onToggleContact)
          )
          // A spinner is added as the last item while a further page loads. It also counts toward
          // LoadMoreEffect's item total.
          if (editor.loadingMore) {
            item(key = "loading_more") { AudienceStateMessage(null) }
          }
        }
      }
    }
  }
}
