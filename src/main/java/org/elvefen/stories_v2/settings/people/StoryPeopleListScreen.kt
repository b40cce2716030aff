/*
 * Shows one people list below a settings top bar, picking the body from the phase in
 * StoryPeopleUiState and taking its title, caption, action label and empty-state icon and text
 * from StoryPeopleListConfig. It keeps no list data of its own. It calls onStart on first
 * composition, onAction for a row tap, onRetry from the error state and onLoadMore when scrolling
 * nears the end, and the caller must supply the next state. The loading, empty and error bodies
 * share one centered, navigation-bar-inset box.
 */
package org.elvefen.stories_v2.settings.people

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.stories_v2.settings.ui.SettingsTopBar
import org.thoughtcrime.securesms.R

/**
 * Shared scaffold for people lists: title bar, caption, and the loading,
 * empty, error and paged-content states.
 */
@Composable
fun StoryPeopleListScreen(
  config: StoryPeopleListConfig,
  state: StoryPeopleUiState,
  onStart: () -> Unit,
  onBack: () -> Unit,
  onAction: (StoryPersonUi) -> Unit,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit
) {
  // Keyed on Unit, so onStart runs once each time the screen enters composition and never on a
  // recomposition or a new state.
  LaunchedEffect(Unit) { onStart() }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .statusBarsPadding()
  ) {
    SettingsTopBar(title = stringResource(config.title), onBack = onBack)
    // Each phase swaps the whole body below the top bar. The scroll state is remembered inside
    // Content, so a move from Content to Loading or Error and back starts the list at the top
    // again.
    when (state.phase) {
      StoryPeopleUiState.Phase.Loading -> Centered { Spinner() }
      StoryPeopleUiState.Phase.Error -> ErrorState(onRetry = onRetry)
      StoryPeopleUiState.Phase.Empty -> EmptyState(config)
      StoryPeopleUiState.Phase.Content -> Content(config, state, onAction, onLoadMore)
    }
  }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
  // Fills the space left under the top bar and insets for the navigation bar, so centered content
  // sits above the system bar.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .navigationBarsPadding(),
    contentAlignment = Alignment.Center
  ) {
    content()
  }
}

@Composable
private fun Content(
  config: StoryPeopleListConfig,
  state: StoryPeopleUiState,
  onAction: (StoryPersonUi) -> Unit,
  onLoadMore: () -> Unit
) {
  val listState = rememberLazyListState()
  // Fetch the next page once the reader has scrolled within LOAD_MORE_PREFETCH items of the end.
  val nearEnd by remember(listState) {
    derivedStateOf {
      val info = listState.layoutInfo
      // lastOrNull is null before the first layout or when no item is visible, and nearEnd then
      // stays false.
      val last = info.visibleItemsInfo.lastOrNull()
      // The count includes the caption row and any spinner row. With a caption and 20 people,
      // indices run from 0 to 20, so nearEnd turns true once index 17 is visible. If loadingMore
      // adds the spinner, the threshold moves up by one.
      last != null && last.index >= info.totalItemsCount - LOAD_MORE_PREFETCH
    }
  }
  // Fires when nearEnd turns true and after each page that leaves it true; a load that adds
  // nobody does not call onLoadMore again.
  LaunchedEffect(nearEnd, state.people.size) { if (nearEnd) onLoadMore() }

  LazyColumn(
    modifier = Modifier
      .fillMaxWidth()
      .navigationBarsPadding(),
    state = listState
  ) {
    // The caption is always item 0, so person rows start at index 1 and scroll away with the list.
    item { Caption(config.caption) }

    // Rows are keyed by id, so a row's scroll anchor and state follow the person across pages.
    // LazyColumn throws on duplicate keys, so ids must be unique within state.people.
    items(state.people, key = { it.id }) { person ->
      StoryPersonRow(person = person, id = config.actionLabel, onAction = { onAction(person) })
    }

    // The spinner row is added only while loadingMore is set. It stays out of the keys of the
    // LaunchedEffect above, so showing or hiding it does not fire onLoadMore.
    if (state.loadingMore) {
      item {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
          contentAlignment = Alignment.Center
        ) {
          Spinner()
        }
      }
    }
  }
}

@Composable
private fun Caption(textRes: Int) {
  Text(
    text = stringResource(textRes),
    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 2.dp, bottom = 14.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    fontSize = 13.sp,
    lineHeight = 18.sp
  )
}

@Composable
private fun EmptyState(config: StoryPeopleListConfig) {
  Centered {
    Column(
      modifier = Modifier.padding(horizontal = 40.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Box(
        modifier = Modifier
          .size(68.dp)
          .clip(CircleShape)
          .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
      ) {
        // The icon is decorative with a null description, so accessibility services read only the
        // text below it.
        Icon(
          painter = painterResource(config.emptyIcon),
          contentDescription = null,
          modifier = Modifier.size(30.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
      Spacer(Modifier.height(16.dp))
      Text(
        text = stringResource(config.emptyText),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
      )
    }
  }
}

@Composable
private fun ErrorState(onRetry: () -> Unit) {
  Centered {
    Column(
      modifier = Modifier.padding(horizontal = 40.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The message and retry label are fixed resources rather than config values, so every list
      // using this scaffold shows the same error.
      Text(
        text = stringResource(R.string.story_picker_error),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 15.sp,
        textAlign = TextAlign.Center
      )
      Spacer(Modifier.height(12.dp))
      val pill = RoundedCornerShape(22.dp)
      // Clip comes before clickable so the ripple stays inside the pill. Padding comes after
      // clickable, so the whole padded area accepts the tap.
      Box(
        modifier = Modifier
          .clip(pill)
          .border(0.5.dp, MaterialTheme.colorScheme.outline, pill)
          .clickable(onClick = onRetry)
          .padding(horizontal = 24.dp, vertical = 10.dp)
      ) {
        Text(
          text = stringResource(R.string.story_picker_retry),
          color = MaterialTheme.colorScheme.primary,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold
        )
      }
    }
  }
}

@Composable
private fun Spinner() {
  // The same indicator serves the full-screen loading state and the load-more row at the foot of
  // the list.
  CircularProgressIndicator(
    modifier = Modifier.size(26.dp),
    color = MaterialTheme.colorScheme.primary,
    strokeWidth = 2.dp
  )
}

/** Start loading the next page once the list is within this many rows of its end. */
private const val LOAD_MORE_PREFETCH = 4
