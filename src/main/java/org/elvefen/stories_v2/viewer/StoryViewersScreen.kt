/*
 * Renders the story viewers bottom sheet and picks its body from ViewersUiState.phase: a shimmer
 * while loading, an error or empty message, a premium preview when locked, or a paged list of
 * viewers. StoryViewersScreen works out an impression event name from the phase, passes the list
 * state to BottomSheetScrollGate, then draws the drag handle and either the preview or a header
 * above the phase body. ViewersList watches the scroll position and calls onLoadMore as the last
 * visible row nears the end. While state.loadingMore is true it adds a shimmer row at the bottom
 * of the list.
 */
package org.elvefen.stories_v2.viewer

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.stories_v2.analytics.storyImpression
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.elvefen.stories_v2.viewmodel.ViewersUiState
import org.elvefen.ui.compose.BottomSheetScrollGate
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.DateUtils

/**
 * How many trailing items trigger the next page: with 30 items, reaching index 26 sets nearEnd.
 * totalItemsCount also counts the shimmer row while a page is loading.
 */
private const val LOAD_MORE_PREFETCH = 4
private val PremiumBlue = Color(0xFF1976FF)
private val composeTokens = StoryComposeTokens
/**
 * A 10% tint of the blue, used behind both the retry button and the close button.
 */
private val IconButtonBackground = PremiumBlue.copy(alpha = 0.10f)
/**
 * The shimmer offset runs from -240 to 900 px in 1100 ms, and the gradient band spans offset to
 * offset + 240.
 */
private const val SHIMMER_DURATION_MS = 1_100
private const val SHIMMER_BAND = 240f
private const val SHIMMER_TRAVEL = 900f

@Composable
fun StoryViewersScreen(
  state: ViewersUiState,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit,
  onClose: () -> Unit,
  onDraggableChanged: (Boolean) -> Unit,
  onViewerClick: (StoryViewer) -> Unit,
  onPremiumClick: (String, Int?) -> Unit,
  onVisible: (String?) -> Unit
) {
  val listState = rememberLazyListState()
  // Content with no viewers matches no branch, so it yields null, as Loading does, and onVisible
  // then receives null.
  val visibleEvent = when {
    state.phase == ViewersUiState.Phase.Locked -> "locked"
    state.phase == ViewersUiState.Phase.Content && state.viewers.isNotEmpty() -> "full"
    state.phase == ViewersUiState.Phase.Empty -> "empty"
    state.phase in setOf(ViewersUiState.Phase.Error, ViewersUiState.Phase.Unavailable, ViewersUiState.Phase.Forbidden) -> "error"
    else -> null
  }

  // The flag is true only for a premium user in the Content phase. In every other case the gate
  // receives false with the same list state and callback.
  BottomSheetScrollGate(
    listState,
    state.premium && state.phase == ViewersUiState.Phase.Content,
    onDraggableChanged
  )

  // Clip comes before background so the sheet colour is painted with the rounded top corners.
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier
      .fillMaxWidth()
      .storyImpression("viewers_$visibleEvent") { onVisible(visibleEvent) }
      .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
      .background(composeTokens.sheet)
  ) {
    DragHandle()
    // Locked replaces both the header and the body, so the Locked branch in the when below is
    // never reached.
    if (state.phase == ViewersUiState.Phase.Locked) {
      StoryViewersPremiumPreview(state, onPremiumClick)
    } else {
      Header(state.totalCount, onClose)
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        when (state.phase) {
          ViewersUiState.Phase.Loading -> ViewersLoadingShimmer()
          // A plain Error passes no message, so ErrorState shows the generic error text with a
          // retry button. Unavailable and Forbidden show their own text and pass no retry, so no
          // button appears.
          ViewersUiState.Phase.Error -> ErrorState(null, onRetry)
          ViewersUiState.Phase.Unavailable -> ErrorState(stringResource(R.string.push_v2_unavailable), null)
          ViewersUiState.Phase.Forbidden -> ErrorState(stringResource(R.string.push_v2_forbidden), null)
          ViewersUiState.Phase.Empty -> EmptyState()
          ViewersUiState.Phase.Content -> {
            ViewersList(
              state = state,
              listState = listState,
              onLoadMore = onLoadMore,
              onViewerClick = onViewerClick
            )
          }
          // Locked is handled above; this branch only keeps the when exhaustive over every phase.
          ViewersUiState.Phase.Locked -> Unit
        }
      }
    }
  }
}

@Composable
private fun DragHandle() {
  Box(
    Modifier
      .fillMaxWidth()
      .padding(top = 10.dp, bottom = 6.dp),
    contentAlignment = Alignment.Center
  ) {
    Box(
      modifier = Modifier
        .size(width = 32.dp, height = 4.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.22f))
    )
  }
}

@Composable
private fun EmptyState() {
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 40.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    Box(
      modifier = Modifier
        .size(72.dp)
        .clip(CircleShape)
        .background(composeTokens.textPrimary.copy(alpha = 0.08f)),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_eye),
        contentDescription = null,
        tint = composeTokens.textTertiary,
        modifier = Modifier.size(32.dp)
      )
    }
    Spacer(Modifier.height(16.dp))
    Text(
      stringResource(R.string.story_viewers_empty),
      color = composeTokens.textSecondary,
      fontSize = 15.sp,
      textAlign = TextAlign.Center
    )
  }
}

@Composable
private fun ErrorState(message: String?, onRetry: (() -> Unit)?) {
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 40.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    // A null message falls back to the generic picker error string.
    Text(
      text = message ?: stringResource(R.string.story_picker_error),
      color = composeTokens.textSecondary,
      fontSize = 15.sp,
      textAlign = TextAlign.Center
    )
    // The retry button, with its spacer, appears only when a retry callback is supplied.
    if (onRetry != null) {
      Spacer(Modifier.height(12.dp))
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(22.dp))
          .background(IconButtonBackground)
          .clickable(onClick = onRetry)
          .padding(horizontal = 24.dp, vertical = 10.dp)
      ) {
        Text(
          stringResource(R.string.story_picker_retry),
          color = PremiumBlue,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold
        )
      }
    }
  }
}

@Composable
private fun ViewersList(
  state: ViewersUiState,
  listState: LazyListState,
  onLoadMore: () -> Unit,
  onViewerClick: (StoryViewer) -> Unit
) {
  // derivedStateOf is read on every layout pass but recomposes only when the boolean flips. An
  // empty list has no last visible item and gives false. With 30 items and index 26 visible, 26 >=
  // 30 - 4 gives true.
  val nearEnd by remember(listState) {
    derivedStateOf {
      val info = listState.layoutInfo
      val last = info.visibleItemsInfo.lastOrNull()
      last != null && last.index >= info.totalItemsCount - LOAD_MORE_PREFETCH
    }
  }

  // Keyed on the boolean and the number of viewers, so onLoadMore fires when nearEnd turns true
  // and after each page that leaves the end in reach. If a load adds nothing and nearEnd stays
  // true, it is not called again until the user scrolls away and back.
  LaunchedEffect(nearEnd, state.viewers.size) {
    if (nearEnd) {
      onLoadMore()
    }
  }

  LazyColumn(
    state = listState,
    modifier = Modifier
      .fillMaxWidth()
      .navigationBarsPadding()
  ) {
    // Items are keyed by viewer id, so ids must be unique across pages. Compose rejects duplicate
    // keys in a lazy list at runtime.
    items(state.viewers, key = { it.id }) { viewer ->
      ViewerRow(viewer = viewer, onClick = { onViewerClick(viewer) })
    }
    if (state.loadingMore) {
      // Placeholder row while the next page is loading
      item {
        // This row builds its own brush, so its animation runs apart from the full-screen loading
        // shimmer.
        ViewerRowShimmer(rememberShimmerBrush())
      }
    }
  }
}

@Composable
private fun Header(totalCount: Int, onClose: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 18.dp, end = 14.dp, top = 4.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The count is shown only when positive. A zero or negative total shows the plain title.
    Text(
      text = if (totalCount > 0) stringResource(R.string.story_viewers_title_count, totalCount) else stringResource(R.string.story_viewers_title),
      color = composeTokens.textPrimary,
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.weight(1f)
    )
    Box(
      modifier = Modifier
        .size(30.dp)
        .clip(CircleShape)
        .background(IconButtonBackground)
        .clickable(onClick = onClose),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_fluent_dismiss_24_regular),
        contentDescription = stringResource(R.string.story_close),
        tint = composeTokens.textPrimary,
        modifier = Modifier.size(14.dp)
      )
    }
  }
}

@Composable
internal fun ViewerRow(viewer: StoryViewer, onClick: () -> Unit) {
  val context = LocalContext.current
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(enabled = !viewer.username.isNullOrBlank(), onClick = onClick)
      .padding(horizontal = 18.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    UserAvatar(viewer.avatarUrl, viewer.name, 44.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, fill = false) lets the name take only the width it needs, so the badge sits
        // right after it. A long name shrinks and ends in an ellipsis, and the badge stays
        // visible.
        Text(
          text = viewer.name,
          color = composeTokens.textPrimary,
          fontSize = 16.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f, fill = false)
        )
        val badge = badgeRes(viewer)
        if (badge != null) {
          Spacer(Modifier.width(4.dp))
          Image(
            painter = painterResource(badge),
            contentDescription = null,
            modifier = Modifier.size(15.dp)
          )
        }
      }
      Spacer(Modifier.height(3.dp))
      // A missing timestamp yields an empty string, but the Text and its 3 dp spacer are still
      // laid out.
      Text(
        text = relativeMinutes(context, viewer.viewedAtMs),
        color = composeTokens.textTertiary,
        fontSize = 13.sp
      )
    }
    // A view count of zero or less hides both the eye icon and the number.
    if (viewer.viewCount > 0) {
      Spacer(Modifier.width(12.dp))
      Icon(
        painter = painterResource(R.drawable.ic_eye),
        contentDescription = null,
        tint = composeTokens.textTertiary,
        modifier = Modifier.size(17.dp)
      )
      Spacer(Modifier.width(5.dp))
      Text(
        viewer.viewCount.toString(),
        color = composeTokens.textSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
      )
    }
    if (viewer.liked) {
      Spacer(Modifier.width(12.dp))
      Box(
        Modifier
          .size(36.dp)
          .clip(CircleShape)
          .background(composeTokens.textPrimary.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center
      ) {
        Icon(
          painter = painterResource(R.drawable.ic_post_like_filled),
          contentDescription = null,
          tint = Color(0xFFE53935),
          modifier = Modifier.size(18.dp)
        )
      }
    }
  }
}

@DrawableRes
private fun badgeRes(viewer: StoryViewer): Int? = when {
  viewer.verified -> R.drawable.ic_official_16
  viewer.premium -> R.drawable.ic_gold_16
  else -> null
}

private fun relativeMinutes(context: Context, viewedAtMs: Long): String {
  // Zero or negative timestamps return an empty string and never reach DateUtils.
  if (viewedAtMs <= 0L) return ""
  return DateUtils.getBriefRelativeTimeSpanString(
    context,
    Locale.getDefault(),
    viewedAtMs
  )
}

@Composable
private fun rememberShimmerBrush(): Brush {
  val base = composeTokens.textPrimary.copy(alpha = 0.08f)
  val highlight = composeTokens.textPrimary.copy(alpha = 0.16f)
  // RepeatMode.Restart jumps the band back to -240 after each pass instead of sweeping it
  // backwards.
  val transition = rememberInfiniteTransition(label = "viewers-shimmer")
  val offset by transition.animateFloat(
    initialValue = -SHIMMER_BAND,
    targetValue = SHIMMER_TRAVEL,
    animationSpec = infiniteRepeatable(
      animation = tween(durationMillis = SHIMMER_DURATION_MS, easing = LinearEasing),
      repeatMode = RepeatMode.Restart
    ),
    label = "viewers-shimmer-x"
  )
  // The linear gradient's default clamp mode gives every point outside the band the base colour.
  // Coordinates are pixels within each shape that draws the brush. At 550 ms the offset is -240 +
  // 0.5 × 1140 = 330, so the highlight lies between 330 and 570 px.
  return Brush.linearGradient(
    colors = listOf(base, highlight, base),
    start = Offset(offset, 0f),
    end = Offset(offset + SHIMMER_BAND, 0f)
  )
}

@Composable
private fun ViewerRowShimmer(brush: Brush) {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 18.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(
      Modifier
        .size(44.dp)
        .clip(CircleShape)
        .background(brush)
    )
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Box(
        Modifier
          .width(150.dp)
          .height(13.dp)
          .clip(RoundedCornerShape(4.dp))
          .background(brush)
      )
      Spacer(Modifier.height(7.dp))
      Box(
        Modifier
          .width(60.dp)
          .height(11.dp)
          .clip(RoundedCornerShape(4.dp))
          .background(brush)
      )
    }
  }
}

@Composable
private fun ViewersLoadingShimmer() {
  // One brush is shared by all nine rows, so their highlights move in step.
  val brush = rememberShimmerBrush()
  Column(
    Modifier
      .fillMaxWidth()
      .padding(top = 2.dp)
  ) {
    // A fixed count of nine placeholder rows, independent of how many viewers will load.
    repeat(9) {
      ViewerRowShimmer(brush)
    }
  }
}
