/*
 * Renders the list sheet for choosing story people from a PickerState, and reports the user's
 * actions back through callbacks. It builds a header with Done, the variant's note, a search
 * field, an optional selected count, and a body chosen by the state's phase. The state's owner
 * keeps the selection and query. The screen only forwards ids and text. Search focus and the
 * list's scroll position together decide whether the outer sheet may be dragged. Paging is asked
 * for only while the phase is Content.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.elvefen.stories_v2.viewmodel.PickerState
import org.thoughtcrime.securesms.R

private val T = StoryComposeTokens

/**
 * Content of [StoryPeoplePickerSheet]: a searchable, paged list of people to include, exclude or
 * add to close friends ([variant] gives the title and the note). [onSearchFocus] receives
 * whether the sheet may be dragged: not while the search field has focus or the list is
 * scrolled away from its top.
 */
@Composable
fun StoryPeoplePickerScreen(
  variant: PickerVariant,
  state: PickerState,
  onQueryChange: (String) -> Unit,
  onToggle: (String) -> Unit,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit,
  onClose: () -> Unit,
  onDone: () -> Unit,
  onSearchFocus: (Boolean) -> Unit,
  onFirstShow: () -> Unit,
) {
  // Keyed on Unit, so onFirstShow runs once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { onFirstShow() }
  val listState = rememberLazyListState()
  var searchFocused by remember { mutableStateOf(false) }
  // derivedStateOf makes atTop change only when the boolean flips, not on every scrolled pixel. It
  // is true only at item 0 with offset 0.
  val atTop by remember(listState) {
    derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
  }
  // Reruns whenever either input changes. For example, unfocused at the top sends true, while
  // focusing the field or scrolling to item 3 sends false, so a drag then scrolls the list rather
  // than moving the sheet.
  LaunchedEffect(searchFocused, atTop) { onSearchFocus(!searchFocused && atTop) }
  // Paging is wired only in Content. It gets the count of all loaded users, not the visible ones.
  if (state.phase == PickerState.Phase.Content) LoadMoreEffect(listState, state.allUsers.size, onLoadMore)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(T.sheet)
      .navigationBarsPadding()
      .imePadding()
  ) {
    AudienceSheetHeader(
      title = stringResource(variant.titleRes),
      onNavigation = onClose,
      actionLabel = stringResource(R.string.story_people_done),
      onAction = onDone
    )
    Text(
      text = stringResource(variant.noteRes),
      color = T.textSecondary,
      fontSize = 13.sp,
      modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp)
    )
    AudienceTextField(
      value = state.query,
      onValueChange = onQueryChange,
      hint = stringResource(R.string.story_people_search_hint),
      leadingSearchIcon = true,
      onFocusChanged = { searchFocused = it }
    )
    // The count line is left out entirely when nothing is selected, so the list moves up.
    if (state.selectedIds.isNotEmpty()) {
      Text(
        text = stringResource(R.string.story_people_selected_count, state.selectedIds.size),
        color = T.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
      )
    }
    when (state.phase) {
      PickerState.Phase.Loading -> AudienceStateMessage(null)
      // A server message takes precedence, and the generic picker error is used only when
      // errorMessage is null. Only this phase offers retry.
      PickerState.Phase.Error -> AudienceStateMessage(state.errorMessage ?: stringResource(R.string.story_picker_error), onRetry)
      PickerState.Phase.Empty -> AudienceStateMessage(stringResource(R.string.story_people_empty))
      PickerState.Phase.Content -> {
        // The rows come from visibleUsers, while paging above counts allUsers.
        val people = state.visibleUsers
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
          // Content with no visible people, such as a search with no match, still builds the
          // LazyColumn. The empty text then appears as a list item, and the loading item can still
          // follow it.
          if (people.isEmpty()) {
            item(key = "no_match") { AudienceStateMessage(stringResource(R.string.story_people_empty)) }
          }
          items(
            count = people.size,
            key = PersonItemKey({ it.id }, people),
            contentType = PersonContentType(NoContentType, people),
          ) { index ->
            val user = people[index]
            ContactRow(
              user = user,
              isSelected = state.selectedIds.contains(user.id),
              onToggle = TogglePersonAction(onToggle, user),
            )
          }
          // A trailing spinner item appears while the next page loads, below any rows.
          if (state.loadingMore) {
            item(key = "loading_more") { AudienceStateMessage(null) }
          }
        }
      }
    }
  }
}
